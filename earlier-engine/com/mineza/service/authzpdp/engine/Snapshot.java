package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.api.Authorizer;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.extensions.ExtensionRegistry;
import io.gravitee.authz.engine.schema.AuthzSchema;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

/**
 * Immutable snapshot of the policy + entity state.
 *
 * <p>Holds the compiled engine types plus monotonic commit metadata and a policy-id → policy-name
 * reverse-index map.
 *
 * @param schema             compiled AuthzSchema, or null when no schema has been loaded
 * @param policySet          set of compiled Cedar policies
 * @param entities           staged entities
 * @param authorizer         Authorizer built from {@link ExtensionRegistry#standard()} and the schema
 * @param commitGeneration   monotonic publish counter — starts at 0 for the empty snapshot
 * @param compiledAt         commit timestamp, {@link Instant#EPOCH} for the empty snapshot
 * @param policyIdToName     reverse-index map: policy id (String) → policy name
 */
public record Snapshot(
        AuthzSchema schema,
        PolicySet policySet,
        Entities entities,
        Authorizer authorizer,
        long commitGeneration,
        Instant compiledAt,
        Map<String, String> policyIdToName) {

    /**
     * Empty snapshot — initial state before any commit. policySet and entities are empty;
     * schema is null (no schema loaded); authorizer uses the standard ExtensionRegistry with no
     * schema; commitGeneration is 0; compiledAt is {@link Instant#EPOCH}.
     */
    public static Snapshot empty() {
        // Generation 0 here means the first commit publishes generation 1. The null schema gives a
        // schema-less authorizer, and ACTION search skips schema-declared actions until a schema
        // is committed.
        return new Snapshot(
                null,
                PolicySet.empty(),
                Entities.empty(),
                new Authorizer(ExtensionRegistry.standard(), null),
                0L,
                Instant.EPOCH,
                Collections.emptyMap());
    }
}
