package com.mineza.service.authzpdp.engine;

/** Result of a {@link StagingArea#commit} call. */
record CommitResult(
    long previousGeneration,
    long generation,
    int policyCount,
    int entityCount,
    int docCount,
    int rejected,
    SchemaCommitReport schema
) {}
