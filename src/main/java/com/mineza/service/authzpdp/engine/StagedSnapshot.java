package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.schema.AuthzSchema;

import java.util.List;
import java.util.Map;

/**
 * What must be published for one generation: the policies, the per-policy maps, the entities and the schema
 * together, plus load counts.
 */
record StagedSnapshot(
    List<Policy> policies,
    /** {@code policyId → policy name}. */
    Map<String, String> policyIdToName,
    /** {@code policyId → reason}. */
    Map<String, String> policyIdToReason,
    Map<String, String> policyIdToRevision,
    List<Entity> entities,
    AuthzSchema schema,
    int docCount,
    int rejected) {}
