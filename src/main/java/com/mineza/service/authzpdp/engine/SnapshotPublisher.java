package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.api.Authorizer;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.extensions.ExtensionRegistry;
import io.gravitee.authz.engine.schema.EvaluationEntities;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the next generation's {@link Snapshot} from a {@link StagedSnapshot}.
 *
 * <p>{@link #publish} assembles the complete generation (schema, policy set, both entity stores, authorizer and
 * the three policy maps) off to the side: an entity-store build that throws returns a <em>rejection</em>
 * instead, and the previous generation is left as it is.</p>
 */
final class SnapshotPublisher {

  /**
   * Outcome. Exactly one shape: the whole {@code snapshot}, or a non-null {@code entityStoreFailure}.
   *
   * @param mismatchedActionEntities schema-mismatched action-entity UIDs
   *     (empty on rejection)
   */
  record Published(Snapshot snapshot, String entityStoreFailure, List<String> mismatchedActionEntities) {
    /**
     * Rejection is read from the missing snapshot alone.
     */
    boolean rejected() {
      return snapshot == null;
    }
  }

  private SnapshotPublisher() {}

  static Published publish(StagedSnapshot staged, Snapshot previous) {
    // Built outside the try, so a failure here propagates instead of becoming a rejection.
    PolicySet policySet = PolicySet.of(staged.policies());

    // The entity stores first: a build that throws rejects the whole generation.
    Entities entities;
    EvaluationEntities.Result evaluation;
    // StackOverflowError is caught alongside runtime failures, so a build that exhausts the stack
    // also becomes a rejection rather than propagating.
    try {
      entities = Entities.create(unsharedCopies(staged.entities()));
      // Without a schema the evaluation store is the published store itself.
      evaluation = staged.schema() != null
          ? EvaluationEntities.build(entities, staged.schema())
          : new EvaluationEntities.Result(entities, List.of());
    } catch (RuntimeException | StackOverflowError buildFailure) {
      // The refusal names the generation still served, for example g7 when the previous snapshot
      // is generation 7.
      return new Published(null,
          "the published entities could not be built into an entity store for evaluation ("
              + reasonOf(buildFailure) + "), so this commit is refused and the engine keeps "
              + "serving generation g" + previous.commitGeneration(),
          List.of());
    }

    // A fresh Authorizer for every generation.
    Authorizer authorizer = new Authorizer(ExtensionRegistry.standard());

    // The new generation is previous + 1, so publishing over Snapshot.empty() yields generation 1.
    // The policy maps are read-only views of the staged maps, not copies.
    return new Published(new Snapshot(
        staged.schema(),
        policySet,
        entities,
        evaluation.entities(),
        authorizer,
        previous.commitGeneration() + 1,
        Instant.now(),
        Collections.unmodifiableMap(staged.policyIdToName()),
        Collections.unmodifiableMap(staged.policyIdToReason()),
        Collections.unmodifiableMap(staged.policyIdToRevision())), null,
        names(evaluation.mismatchedActionEntities()));
  }

  /** The mismatched UIDs in their printed form, as an immutable list. */
  private static List<String> names(List<EntityUID> mismatched) {
    List<String> names = new ArrayList<>(mismatched.size());
    for (EntityUID uid : mismatched) {
      names.add(uid.toString());
    }
    // List.copyOf makes the returned list immutable.
    return List.copyOf(names);
  }

  /**
   * Rebuilds each staged entity as a new {@code Entity} from its uid, attributes, parents and tags, so the
   * store does not hold the staged instances themselves.
   */
  private static List<Entity> unsharedCopies(List<Entity> staged) {
    List<Entity> copies = new ArrayList<>(staged.size());
    for (Entity entity : staged) {
      copies.add(new Entity(entity.uid(), entity.attrs(), entity.parents(), entity.tags()));
    }
    return copies;
  }

  /** The failure's message, or its class name when it has none, so the refusal always says something. */
  private static String reasonOf(Throwable cause) {
    return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
  }
}
