package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.schema.SchemaComposition;

import java.util.List;

/**
 * What a commit found while composing the schema documents into one schema.
 *
 * @param conflicts declarations that documents give a different shape
 * @param ambiguities names declared in more than one namespace, which should be qualified
 * @param keptPreviousComposition whether this engine serves the schema it composed earlier,
 *     rather than the one the assigned documents describe
 * @param compositionFailure the reason documents could not be composed at all, or {@code null}
 * @param entityStoreFailure why the published entities could not be built into an entity store, or
 *     {@code null}
 * @param mismatchedActionEntities action entities left out because they do not match the schema
 */
record SchemaCommitReport(
    List<SchemaComposition.Conflict> conflicts,
    List<SchemaComposition.Ambiguity> ambiguities,
    boolean keptPreviousComposition,
    String compositionFailure,
    String entityStoreFailure,
    List<String> mismatchedActionEntities
) {
    /** A commit with nothing to report. */
    static final SchemaCommitReport NONE = new SchemaCommitReport(
        List.of(),
        List.of(),
        false,
        null,
        null,
        List.of()
    );

    /**
     * A failed composition carries no conflicts or ambiguities. The entity-store fields start
     * empty and are filled later through withEntityStore.
     */
    static SchemaCommitReport compositionFailed(String reason, boolean keptPreviousComposition) {
        return new SchemaCommitReport(List.of(), List.of(), keptPreviousComposition, reason, null, List.of());
    }

    /**
     * Returns a new report that replaces both entity-store fields together and keeps the
     * composition outcome.
     */
    SchemaCommitReport withEntityStore(String failure, List<String> mismatchedEntities) {
        return new SchemaCommitReport(
            conflicts,
            ambiguities,
            keptPreviousComposition,
            compositionFailure,
            failure,
            mismatchedEntities
        );
    }

    /** Whether documents were rejected, either through conflicts or a failed composition. */
    boolean rejectsDocuments() {
        // Ambiguities and entity-store failures do not count as rejection; this flag drives the
        // recovery message logged by the engine.
        return !conflicts.isEmpty() || compositionFailure != null;
    }
}
