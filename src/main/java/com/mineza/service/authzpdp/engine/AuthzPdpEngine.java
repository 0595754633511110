package com.mineza.service.authzpdp.engine;

import com.mineza.service.authzpdp.eventbus.SearchRequest;
import com.mineza.service.authzpdp.eventbus.SearchResult;

import io.gravitee.authz.engine.schema.SchemaComposition;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Thin orchestrator over a per-instance {@link StagingArea} (stages documents and publishes the
 * {@link Snapshot} on commit) and the {@link RequestEvaluator} (evaluates requests against a
 * snapshot).
 * <p>
 * Mutations are staged; nothing is visible to evaluators until {@link #commit} publishes a new
 * snapshot into the atomic snapshot reference.
 */
public class AuthzPdpEngine {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzPdpEngine.class);

    /**
     * Holds pending mutations. The add, update and remove methods below only change this, never
     * the published snapshot.
     */
    private final StagingArea staging = new StagingArea();
    private final RequestEvaluator evaluator = new RequestEvaluator();
    /**
     * Starts from an empty snapshot, so evaluate and search never see null before the first
     * commit.
     */
    private final AtomicReference<Snapshot> snapshotRef = new AtomicReference<>(Snapshot.empty());

    /** What the last commit reported about schema composition, to diff against the next one. */
    private final AtomicReference<SchemaCommitReport> lastSchemaReport = new AtomicReference<>(SchemaCommitReport.NONE);

    /**
     * Returns whatever staging reports. The change stays invisible to evaluation until the next
     * commit.
     */
    public boolean addOrUpdatePolicy(String docId, String name, String policyText, String revision) {
        return staging.stagePolicy(docId, name, policyText, revision);
    }

    public void removePolicy(String docId) {
        staging.unstagePolicy(docId);
    }

    public boolean addOrUpdateEntity(String uid, Map<String, Object> attributes, List<String> parents) {
        return staging.stageEntity(uid, attributes, parents);
    }

    public void removeEntity(String uid) {
        staging.unstageEntity(uid);
    }

    public boolean addOrUpdateSchema(String docId, String schemaText) {
        return staging.stageSchema(docId, schemaText);
    }

    public void removeSchema(String docId) {
        staging.unstageSchema(docId);
    }

    /**
     * Staging publishes into the shared reference itself. Logging runs after the swap, so a
     * failing log call cannot undo a publish.
     */
    public long commit() {
        CommitResult result = staging.commit(snapshotRef);
        logCommit(result);
        return result.generation();
    }

    /**
     * Evaluates against the currently published snapshot.
     *
     * @see #evaluate(Snapshot, EvalRequest) for the variant that takes a caller-captured snapshot
     */
    public EvalResult evaluate(EvalRequest req) {
        // The reference is read once, so the whole evaluation uses a single snapshot even if a
        // commit lands meanwhile.
        return evaluate(snapshotRef.get(), req);
    }

    /**
     * Evaluation against a caller-captured snapshot, so the caller knows exactly which snapshot
     * the decision was evaluated against even if a concurrent {@code commit} has since swapped
     * {@link #currentSnapshot()}.
     */
    public EvalResult evaluate(Snapshot snapshot, EvalRequest req) {
        return evaluator.evaluate(snapshot, req);
    }

    /**
     * Searches against the currently published snapshot.
     *
     * @see #search(Snapshot, SearchRequest) for the variant that takes a caller-captured snapshot
     */
    public SearchResult search(SearchRequest req) {
        return search(snapshotRef.get(), req);
    }

    /**
     * Search against a caller-captured snapshot. Returns an empty result when nothing has been
     * committed yet or the snapshot holds no policies.
     */
    public SearchResult search(Snapshot snapshot, SearchRequest req) {
        // Generation 0 means nothing has been committed. Both empty cases return before a
        // SearchExecutor is built.
        if (snapshot.commitGeneration() == 0 || snapshot.policySet().size() == 0) {
            return new SearchResult(List.of(), null, 0L);
        }
        return new SearchExecutor(snapshot, evaluator).search(req);
    }

    /**
     * Returns the currently published {@link Snapshot}.
     */
    public Snapshot currentSnapshot() {
        return snapshotRef.get();
    }

    /**
     * Logs schema problems only when the report differs from the previous commit's, so an
     * unchanged state stays quiet.
     */
    private void logSchemaDiagnostics(CommitResult result) {
        SchemaCommitReport schema = result.schema();
        // The new report is stored before the comparison, so each report is compared against its
        // predecessor exactly once.
        SchemaCommitReport previous = lastSchemaReport.getAndSet(schema);
        // Record equality covers every component. A conflict that persists unchanged is therefore
        // logged only on the commit that introduced it.
        if (schema.equals(previous)) {
            return;
        }
        // The recovery message fires only on the transition from rejecting documents to not
        // rejecting them.
        if (previous.rejectsDocuments() && !schema.rejectsDocuments()) {
            log.info(
                "AuthzPdpEngine commit g{} -> g{}: schema documents compose without conflicts again",
                result.previousGeneration(),
                result.generation()
            );
        }
        if (schema.compositionFailure() != null) {
            log.error(
                "AuthzPdpEngine commit g{} -> g{}: schema documents could not be composed ({}); {}",
                result.previousGeneration(),
                result.generation(),
                schema.compositionFailure(),
                schema.keptPreviousComposition()
                    ? "keeping the schema this engine already serves"
                    : "this engine serves no schema"
            );
        }
        // Same transition rule applies to the entity store: it is logged once when the store can
        // be built again.
        if (previous.entityStoreFailure() != null && schema.entityStoreFailure() == null) {
            log.info(
                "AuthzPdpEngine commit g{} -> g{}: the published entities can be built into an entity store again",
                result.previousGeneration(),
                result.generation()
            );
        }
        if (schema.entityStoreFailure() != null) {
            log.error(
                "AuthzPdpEngine commit g{} -> g{}: {}",
                result.previousGeneration(),
                result.generation(),
                schema.entityStoreFailure()
            );
        }
        if (!schema.mismatchedActionEntities().isEmpty()) {
            log.warn(
                "AuthzPdpEngine commit g{} -> g{}: the entity published for action(s) {} does not match the " +
                "schema declaration and is left out of evaluation",
                result.previousGeneration(),
                result.generation(),
                schema.mismatchedActionEntities()
            );
        }
        // When a composition failure is also present, the error above already says which schema is
        // kept, so this warning is skipped.
        if (schema.keptPreviousComposition() && schema.compositionFailure() == null) {
            log.warn(
                "AuthzPdpEngine commit g{} -> g{}: this engine is serving the schema it composed earlier, " +
                "not the documents assigned to it now; the console shows the assignment, the engine is " +
                "one composition behind",
                result.previousGeneration(),
                result.generation()
            );
        }
        // One error line per conflict, each naming every document involved.
        for (SchemaComposition.Conflict conflict : schema.conflicts()) {
            log.error(
                "AuthzPdpEngine commit g{} -> g{}: schema {} '{}' is declared differently by document(s) {}; " +
                "all of them are rejected",
                result.previousGeneration(),
                result.generation(),
                conflict.kind(),
                conflict.key(),
                conflict.documentIds()
            );
        }
        for (SchemaComposition.Ambiguity ambiguity : schema.ambiguities()) {
            log.warn(
                "AuthzPdpEngine commit g{} -> g{}: schema {} '{}' is declared in several namespaces {} " +
                "by document(s) {}; qualify the name to say which one you mean",
                result.previousGeneration(),
                result.generation(),
                ambiguity.kind(),
                ambiguity.bareName(),
                ambiguity.keys(),
                ambiguity.documentIds()
            );
        }
    }

    private void logCommit(CommitResult result) {
        logSchemaDiagnostics(result);
        // Schema diagnostics run first on every commit; the policy summary below is logged every
        // time, changed or not.
        if (result.rejected() > 0 && result.policyCount() == 0) {
            log.error(
                "AuthzPdpEngine commit g{} -> g{}: {} document(s) rejected, PolicySet is EMPTY. " +
                "PDP will return NOT_APPLICABLE for every request until policies recover.",
                result.previousGeneration(),
                result.generation(),
                result.rejected()
            );
        } else if (result.rejected() > 0) {
            log.warn(
                "AuthzPdpEngine commit g{} -> g{}: {} document(s) rejected during staging; " +
                "{} policies across {} docs committed.",
                result.previousGeneration(),
                result.generation(),
                result.rejected(),
                result.policyCount(),
                result.docCount()
            );
        } else {
            log.info(
                "AuthzPdpEngine commit g{} -> g{} ({} policies across {} docs, {} entities)",
                result.previousGeneration(),
                result.generation(),
                result.policyCount(),
                result.docCount(),
                result.entityCount()
            );
        }
    }
}
