package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.schema.AuthzSchema;

import java.util.List;
import java.util.Map;

/**
 * Point-in-time view of all staging maps, drained under the write lock and passed to
 * {@code SnapshotPublisher.publish}.
 *
 * @param policies       flat list of all renamed policies across all doc IDs
 * @param policyIdToName reverse-index from renamed policy id string to human-readable name
 * @param entities       snapshot of staged entity values
 * @param schema         schema currently staged, or null
 * @param docCount       number of policy docs in the staging map at drain time
 * @param rejected       number of policies that failed to stage since the last commit
 */
record StagedSnapshot(
        List<Policy> policies,
        Map<String, String> policyIdToName,
        List<Entity> entities,
        AuthzSchema schema,
        int docCount,
        int rejected) {}
