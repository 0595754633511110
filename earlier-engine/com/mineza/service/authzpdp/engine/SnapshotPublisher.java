package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.api.Authorizer;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.extensions.ExtensionRegistry;

import java.time.Instant;
import java.util.Collections;

/**
 * Assembles a new {@link Snapshot} from a {@link StagedSnapshot} + previous snapshot, without
 * touching the {@link java.util.concurrent.atomic.AtomicReference}.
 *
 * <p>The previous snapshot provides only the generation counter; all other fields are rebuilt
 * from the staged view.
 */
final class SnapshotPublisher {

    /**
     * This class is not meant to be instantiated; publish is its only entry point.
     */
    private SnapshotPublisher() {}

    /**
     * Build a {@link Snapshot} from a staged view.
     *
     * <p>The {@code PolicySet} is built purely from {@code staged.policies()}; no carry-over from
     * {@code previous} occurs for the policy or reverse-index layers. The commit generation
     * increments by exactly 1 relative to {@code previous}.
     *
     * @param staged   immutable view of the current staging area
     * @param previous snapshot published by the most recent commit (used only for generation)
     * @return newly assembled snapshot; the caller is responsible for publishing it
     */
    static Snapshot publish(StagedSnapshot staged, Snapshot previous) {
        // Only staged policies are included, so a doc unstaged before this commit is absent from
        // the new snapshot.
        PolicySet policySet = PolicySet.of(staged.policies());
        Entities entities = Entities.create(staged.entities());
        // A new authorizer is built on every commit so that it always matches the staged schema,
        // which may be null.
        Authorizer authorizer = new Authorizer(ExtensionRegistry.standard(), staged.schema());
        // The generation always advances by exactly one, for example 4 → 5, even when nothing was
        // staged. compiledAt is wall-clock time.
        return new Snapshot(
                staged.schema(),
                policySet,
                entities,
                authorizer,
                previous.commitGeneration() + 1,
                Instant.now(),
                Collections.unmodifiableMap(staged.policyIdToName()));
    }
}
