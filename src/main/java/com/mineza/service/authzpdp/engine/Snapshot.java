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
 * The engine's published generation: the unit an evaluation pins as a whole.
 *
 * <p>It carries the schema, the policy set, both entity stores and the {@code Authorizer} together, with the
 * generation number, compile time and the per-policy name, reason and revision maps, so one reference gives a
 * consistent view.</p>
 */
public record Snapshot(
    AuthzSchema schema,
    PolicySet policySet,
    Entities entities,
    /**
     * The entity store built for evaluation from {@link #entities}, see
     * {@link io.gravitee.authz.engine.schema.EvaluationEntities}; the same store as {@code entities} when no
     * schema is present.
     */
    Entities evaluationEntities,
    Authorizer authorizer,
    long commitGeneration,
    Instant compiledAt,
    /** {@code policyId → policy name}. */
    Map<String, String> policyIdToName,
    /** {@code policyId → reason}. */
    Map<String, String> policyIdToReason,
    /** {@code policyId → the policy's revision}. */
    Map<String, String> policyIdToRevision) {

  /** The state before any bundle has loaded: no schema, no policies, no entities, generation 0. */
  public static Snapshot empty() {
    // One store fills both entities and evaluationEntities, matching the rule that they are the
    // same store when no schema is present.
    Entities none = Entities.empty();
    // Generation 0 means the first successful publish numbers its snapshot 1; compiledAt stays at
    // the epoch until then.
    return new Snapshot(
        null,
        PolicySet.empty(),
        none,
        none,
        new Authorizer(ExtensionRegistry.standard()),
        0L,
        Instant.EPOCH,
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptyMap());
  }
}
