package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.parser.AuthzParseException;
import io.gravitee.authz.engine.parser.AuthzPolicyBuilder;
import io.gravitee.authz.engine.schema.AuthzSchema;
import io.gravitee.authz.engine.schema.AuthzSchemaParser;
import io.gravitee.authz.engine.schema.EvaluationEntities;
import io.gravitee.authz.engine.schema.SchemaComposition;
import io.gravitee.authz.engine.value.Value;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * The write side of the PDP.
 *
 * <p>Holds the staged writes — policy statements, schema documents and entities —
 * and, on {@link #commit}, builds them into a {@link Snapshot} that is swapped into
 * the shared reference in a single set. Every reader sees either the old snapshot
 * or the new one, never a half-applied batch.
 *
 * <p>All mutators and {@link #commit} are serialised on one lock, so concurrent
 * writers and a commit cannot interleave. Writes do not touch the served snapshot;
 * readers only observe a commit once it lands.
 */
final class StagingArea {

  private static final Logger log = NodeLoggerFactory.getLogger(StagingArea.class);

  /**
   * The + makes a whole run of control characters match as one, so it collapses to a single space.
   */
  private static final Pattern CONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}+");

  /** Upper bound on the length of a declared reason. */
  private static final int MAX_REASON_LENGTH = 512;

  /**
   * One lock guards all four maps and lastCleanComposition, so stage, unstage and commit see a
   * consistent view of them.
   */
  private final Object writeLock = new Object();

  // Staged policy statements, keyed by the document that declared them. Each
  // StagedStatement pairs the renamed Policy (the engine's id is docId + "#" + index,
  // so two documents both defining a policy id="1" stay distinguishable) with the
  // operator-visible name.
  private final Map<String, List<StagedStatement>> statementsByDocId = new HashMap<>();

  // The revision of the latest write per policy document. A document written
  // without a revision has no entry.
  private final Map<String, String> revisionByDocId = new HashMap<>();

  // Staged entities, keyed by their EntityUID: a re-add overwrites, a removal deletes.
  private final Map<EntityUID, Entity> entitiesByUid = new HashMap<>();

  // The parsed schema documents, keyed by document id. A document that fails to
  // parse is logged and its previous version, if any, kept.
  private final Map<String, AuthzSchema> schemasByDocId = new HashMap<>();

  // The last clean composition, kept so a later unclean commit can serve it instead.
  // Null while no composition has been clean.
  private SchemaComposition.Result lastCleanComposition;

  // Parse rejections since the last commit; reported by the next commit.
  private final AtomicInteger rejectedSinceLastCommit = new AtomicInteger();

  /**
   * One staged policy statement.
   *
   * @param policy the parsed statement, already renamed to its document-unique id
   * @param displayName the name operators know the statement by: its {@code @id(...)}
   *     annotation when present, else the document name suffixed with the statement index
   * @param reason the sanitised {@code @reason(...)} annotation the statement declares,
   *     or {@code null} when it declares none
   */
  private record StagedStatement(Policy policy, String displayName, String reason) {}

  /**
   * Stages a policy document, replacing the previous write for the same document
   * when it parses. A document that does not parse is logged, counted as rejected
   * and skipped; whatever was staged for it before stays.
   *
   * @param docId policy document id
   * @param name policy document name, used as a statement name prefix when a
   *     statement declares no {@code @id} annotation
   * @param policyText raw policy text
   * @param revision the document's revision, or {@code null} when it carries none
   * @return {@code true} when the document parsed and its statements are staged,
   *     {@code false} when it was rejected
   */
  boolean stagePolicy(final String docId, final String name, final String policyText,
      final String revision) {
    Objects.requireNonNull(docId, "docId must not be null");
    Objects.requireNonNull(name, "name must not be null");
    Objects.requireNonNull(policyText, "policyText must not be null");

    final List<StagedStatement> statements;
    // Parsing runs outside the lock, so a slow or deep parse never holds up other writers or a
    // commit; only the map update below takes the lock. StackOverflowError is caught because
    // deeply nested policy text can exhaust the parser's stack, and it is an Error, not a
    // RuntimeException.
    try {
      statements = stageStatements(docId, name, policyText);
    } catch (final AuthzParseException | StackOverflowError e) {
      // A rejected document is counted here and reported by the next commit. Rejected entities and
      // schemas are only logged, not counted.
      rejectedSinceLastCommit.incrementAndGet();
      log.warn("Skipping unparseable policy doc id='{}' name='{}': {}",
          docId, name, reasonOf(e));
      return false;
    }
    // A blank revision counts as none. A write without a revision clears the stored one, so an
    // older revision is never attached to newer statements.
    final String normalizedRevision =
        revision == null || revision.isBlank() ? null : revision;
    synchronized (writeLock) {
      // The whole statement list is replaced. Ids restart at docId#0, so statements dropped from a
      // new write disappear rather than lingering under old indexes.
      statementsByDocId.put(docId, statements);
      if (normalizedRevision != null) {
        revisionByDocId.put(docId, normalizedRevision);
      } else {
        revisionByDocId.remove(docId);
      }
    }
    return true;
  }

  /**
   * Removes a policy document's staged statements, applied by the next
   * {@link #commit}. An unknown document id is a no-op.
   *
   * @param docId policy document id to remove
   */
  void unstagePolicy(final String docId) {
    Objects.requireNonNull(docId, "docId must not be null");
    synchronized (writeLock) {
      statementsByDocId.remove(docId);
      revisionByDocId.remove(docId);
    }
  }

  /**
   * Stages an entity upsert, replacing any entity with the same UID.
   *
   * @param uid entity UID in {@code [Namespace::]Type::"id"} form
   * @param attributes raw attribute map
   * @param parents parent entity UIDs in the same form
   * @return {@code true} when staged, {@code false} when the UID or its attributes
   *     could not be converted and the entity was skipped
   */
  boolean stageEntity(final String uid, final Map<String, Object> attributes,
      final List<String> parents) {
    Objects.requireNonNull(uid, "uid must not be null");
    // The conversions sit inside the guard too: one entity's bad data must never
    // abort the batch.
    final EntityUID parsed;
    final Map<String, Value> attrs;
    final Set<EntityUID> parentUids;
    try {
      parsed = EntityUID.parse(uid);
      attrs = ValueConverter.attributesToValues(attributes);
      parentUids = ValueConverter.parseParents(parents);
    } catch (final RuntimeException e) {
      log.warn("Skipping entity with unparseable UID '{}': {}", uid, e.getMessage());
      return false;
    }
    synchronized (writeLock) {
      entitiesByUid.put(parsed, new Entity(parsed, attrs, parentUids));
    }
    return true;
  }

  /**
   * Removes a staged entity, applied by the next {@link #commit}.
   *
   * @param uid entity UID in {@code [Namespace::]Type::"id"} form; an unparseable UID
   *     is logged and skipped
   */
  void unstageEntity(final String uid) {
    Objects.requireNonNull(uid, "uid must not be null");
    final EntityUID parsed;
    try {
      // An unparseable UID cannot name a staged entity, so nothing is removed.
      parsed = EntityUID.parse(uid);
    } catch (final RuntimeException e) {
      log.warn("Cannot parse entity UID '{}' for removal: {}", uid, e.getMessage());
      return;
    }
    synchronized (writeLock) {
      entitiesByUid.remove(parsed);
    }
  }

  /**
   * Stages a schema document for the next commit. A document that fails to parse
   * is not staged: its previous version, if any, stays; otherwise its declarations
   * are absent from the next composed schema.
   *
   * @param docId schema document id
   * @param schemaText raw schema document text
   * @return {@code true} when the document parsed and was staged, {@code false} when
   *     it failed to parse
   */
  boolean stageSchema(final String docId, final String schemaText) {
    Objects.requireNonNull(docId, "docId must not be null");
    Objects.requireNonNull(schemaText, "schemaText must not be null");
    final AuthzSchema parsed;
    try {
      parsed = AuthzSchemaParser.parse(schemaText);
    } catch (final RuntimeException | StackOverflowError e) {
      logUnparseableSchema(docId, e);
      return false;
    }
    synchronized (writeLock) {
      schemasByDocId.put(docId, parsed);
    }
    return true;
  }

  /**
   * Warns that a schema document cannot be staged, naming the consequence: a document
   * with a previous version keeps it, while a new document's declarations are absent.
   */
  private void logUnparseableSchema(final String docId, final Throwable cause) {
    final boolean hasPreviousVersion;
    // This is read only to choose the log message; the map itself is left untouched.
    synchronized (writeLock) {
      // commit reads this map under the same lock.
      hasPreviousVersion = schemasByDocId.containsKey(docId);
    }
    final String reason = reasonOf(cause);
    if (hasPreviousVersion) {
      log.warn("Keeping the previous version of schema doc id='{}', this one does not parse: {}",
          docId, reason);
    } else {
      log.warn("Schema doc id='{}' does not parse and has no previous version; its declarations"
          + " are absent: {}", docId, reason);
    }
  }

  /**
   * Removes a staged schema document, applied by the next commit. An unknown document
   * id is a no-op.
   *
   * @param docId schema document id to remove
   */
  void unstageSchema(final String docId) {
    Objects.requireNonNull(docId, "docId must not be null");
    synchronized (writeLock) {
      schemasByDocId.remove(docId);
    }
  }

  /**
   * Publishes the staged state as one batch: composes the staged schema documents,
   * collects the staged policies and entities into a {@link StagedSnapshot} and hands
   * it to {@link SnapshotPublisher}. When the publisher rejects it, the served snapshot
   * and its generation stay; otherwise the new {@link Snapshot} is swapped in with a
   * single set.
   *
   * <p>Everything runs under the write lock the stage-time mutations take, so the schema
   * composed at the start is exactly the one the snapshot ships.
   *
   * @param snapshotRef shared snapshot reference
   * @return counts for the commit outcome
   */
  CommitResult commit(final AtomicReference<Snapshot> snapshotRef) {
    synchronized (writeLock) {
      final Snapshot previous = snapshotRef.get();
      // The previous snapshot's schema is the fallback when composition fails, so it has to be
      // read before composing.
      final ServedSchema served = composeSchemasLocked(previous.schema());
      final StagedSnapshot staged = drainLocked(served.schema());
      final SnapshotPublisher.Published published = SnapshotPublisher.publish(staged, previous);
      // On rejection the from and to generations are equal, which tells the caller nothing was
      // swapped in. The counts describe the snapshot still being served.
      if (published.rejected()) {
        // Nothing was swapped: the served snapshot and its generation stay.
        return new CommitResult(
            previous.commitGeneration(),
            previous.commitGeneration(),
            previous.policySet().size(),
            previous.entities().size(),
            staged.docCount(),
            staged.rejected(),
            served.report().withEntityStore(published.entityStoreFailure(), List.of()));
      }
      final Snapshot next = published.snapshot();
      snapshotRef.set(next);
      // A clean composition with no schema resets the fallback to null, so a later unclean commit
      // serves its own composition instead of a schema from before the documents were removed.
      if (served.clean()) {
        // Recorded only after a successful publish.
        lastCleanComposition = served.schema() != null ? served.composition() : null;
      }
      return new CommitResult(
          previous.commitGeneration(),
          next.commitGeneration(),
          next.policySet().size(),
          next.entities().size(),
          staged.docCount(),
          staged.rejected(),
          served.report().withEntityStore(
              published.entityStoreFailure(), published.mismatchedActionEntities()));
    }
  }

  /** A commit's schema decision: what to serve and the problems to report. */
  private record ServedSchema(
      AuthzSchema schema,
      SchemaCommitReport report,
      /** Whether the composer reported this commit's composition clean. */
      boolean clean,
      /** The composition produced on this commit, or null when composing failed. */
      SchemaComposition.Result composition) {
  }

  /**
   * Composes the staged schema documents into the schema to serve on this commit. When
   * composing fails, the currently served schema stays and the failure is reported. A
   * clean composition is served; an unclean one is replaced by the last clean composition
   * when there is one, otherwise served as is, and its conflicts are reported.
   */
  private ServedSchema composeSchemasLocked(final AuthzSchema currentlyServed) {
    final SchemaComposition.Result composed;
    try {
      // Every commit recomposes all staged schema documents from scratch; nothing is composed
      // incrementally.
      composed = SchemaComposition.compose(schemasByDocId);
      // A schema whose action groups cannot be built fails here rather than at evaluation.
      requireBuildableActionGroups(composed.schema());
    } catch (final RuntimeException | StackOverflowError e) {
      // StackOverflowError is an Error, not a RuntimeException: a pathologically deep
      // schema must land here too.
      final String failure = "documents " + new TreeSet<>(schemasByDocId.keySet()) + ": "
          + reasonOf(e);
      return new ServedSchema(
          currentlyServed, SchemaCommitReport.compositionFailed(failure, currentlyServed != null),
          false, null);
    }
    if (composed.isClean()) {
      return new ServedSchema(
          composed.schema(),
          new SchemaCommitReport(List.of(), composed.ambiguities(), false, null, null, List.of()),
          true,
          composed);
    }
    // Unclean composition: hold the last clean schema when there is one, and report the
    // conflicts either way.
    if (lastCleanComposition != null) {
      // The conflicts come from this commit's composition, but the ambiguities come from the
      // composition actually served, so the report matches the schema in use.
      return new ServedSchema(
          lastCleanComposition.schema(),
          new SchemaCommitReport(
              composed.conflicts(), lastCleanComposition.ambiguities(), true, null, null,
              List.of()),
          // Not clean: lastCleanComposition stays as it is.
          false,
          composed);
    }
    return new ServedSchema(
        composed.schema(),
        new SchemaCommitReport(composed.conflicts(), composed.ambiguities(), false, null, null,
            List.of()),
        false,
        composed);
  }

  /**
   * Builds the evaluation entities the schema declares against an empty entity set, so a
   * schema whose action groups cannot be built fails composition. The result is discarded.
   */
  private static void requireBuildableActionGroups(final AuthzSchema schema) {
    if (schema != null) {
      // An empty entity set means this exercises only what the schema itself declares, independent
      // of the staged entities.
      EvaluationEntities.build(Entities.create(List.of()), schema);
    }
  }

  /**
   * Collects the staged policy statements and entities into a {@link StagedSnapshot}
   * carrying {@code schema}, and resets the rejection counter.
   */
  private StagedSnapshot drainLocked(final AuthzSchema schema) {
    final List<Policy> allPolicies = new ArrayList<>();
    final Map<String, String> policyIdToName = new HashMap<>();
    final Map<String, String> policyIdToReason = new HashMap<>();
    final Map<String, String> policyIdToRevision = new HashMap<>();
    int docs = 0;
    // Statement order is kept within a document. Across documents the order follows HashMap
    // iteration and is not stable.
    for (final var entry : statementsByDocId.entrySet()) {
      docs++;
      // One revision per document, applied to every statement it contains.
      final String revision = revisionByDocId.get(entry.getKey());
      for (final StagedStatement statement : entry.getValue()) {
        final String policyId = statement.policy().id().value();
        allPolicies.add(statement.policy());
        policyIdToName.put(policyId, statement.displayName());
        if (statement.reason() != null) {
          policyIdToReason.put(policyId, statement.reason());
        }
        if (revision != null) {
          policyIdToRevision.put(policyId, revision);
        }
      }
    }
    final var entities = new ArrayList<>(entitiesByUid.values());
    // The counter is atomic because stagePolicy increments it outside the write lock; getAndSet(0)
    // reads and resets it in one step, so a rejection that races this drain goes to the next
    // commit rather than being lost.
    final int rejected = rejectedSinceLastCommit.getAndSet(0);
    return new StagedSnapshot(allPolicies, policyIdToName, policyIdToReason, policyIdToRevision,
        entities, schema, docs, rejected);
  }

  /**
   * Some exceptions carry no message; the class name keeps the log line informative.
   */
  private static String reasonOf(final Throwable cause) {
    return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
  }

  /**
   * Parses {@code policyText} and renames each statement to {@code docId#index}, so
   * statement ids stay unique across documents. The declared {@code @id(...)}
   * annotation, when present, becomes the display name, else {@code docName#index}.
   */
  private static List<StagedStatement> stageStatements(final String docId, final String docName,
      final String policyText) {
    final PolicySet parsed = AuthzPolicyBuilder.parse(policyText);
    final List<StagedStatement> statements = new ArrayList<>();
    int idx = 0;
    for (final Policy p : parsed) {
      final String declaredId = declaredId(p);
      final String uniqueId = docId + "#" + idx;
      // Display names need not be unique, because two documents may declare the same @id. Only
      // uniqueId keys the maps.
      final String displayName = declaredId != null ? declaredId : docName + "#" + idx;
      // Only the id changes; effect, condition, slot environment and annotations carry over from
      // the parsed statement.
      statements.add(new StagedStatement(
          new Policy(new PolicyId(uniqueId), p.effect(), p.condition(), p.slotEnv(),
              p.annotations()),
          displayName, declaredReason(p)));
      idx++;
    }
    return statements;
  }

  /**
   * The {@code @id(...)} annotation a statement declares, or {@code null} when it
   * declares none or a blank one.
   */
  private static String declaredId(final Policy policy) {
    final String declared = policy.annotations().get("id");
    // A blank @id falls back to docName#index, just like a missing one.
    return declared == null || declared.isBlank() ? null : declared;
  }

  /**
   * The {@code @reason(...)} annotation a statement declares, or {@code null}.
   *
   * <p>Control characters are flattened to spaces, the result is trimmed and capped at
   * {@link #MAX_REASON_LENGTH} characters; a reason left blank yields {@code null}.
   */
  private static String declaredReason(final Policy policy) {
    final String declared = policy.annotations().get("reason");
    if (declared == null) {
      return null;
    }
    // Each run of control characters becomes a single space. For example, "a\n\tb\n" becomes "a b"
    // after the trim.
    final String sanitised = CONTROL_CHARACTERS.matcher(declared).replaceAll(" ").trim();
    if (sanitised.isEmpty()) {
      return null;
    }
    // A 600-character reason keeps its first 512 characters.
    return sanitised.length() <= MAX_REASON_LENGTH
        ? sanitised : sanitised.substring(0, MAX_REASON_LENGTH);
  }

}
