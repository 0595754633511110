package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.parser.AuthzParseException;
import io.gravitee.authz.engine.parser.AuthzPolicyBuilder;
import io.gravitee.authz.engine.schema.AuthzSchema;
import io.gravitee.authz.engine.value.Value;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Thread-safe staging map for incremental Cedar policy and entity mutations.
 *
 * <p>Mutations only touch the staging maps, never the live snapshot. An unparseable policy doc is
 * skipped, logged at WARN and counted as rejected. A commit drains the entire staging map into a
 * new immutable Snapshot published via an AtomicReference. A write lock serialises stage* and
 * commit; the policy-id → name reverse-index is built at commit time from doc metadata.
 */
final class StagingArea {

    private static final Logger log = NodeLoggerFactory.getLogger(StagingArea.class);

    private final Object writeLock = new Object();

    // All map access is under synchronized(writeLock), so plain HashMaps are sufficient.
    private final Map<String, List<Policy>> policiesByDocId = new HashMap<>();

    // docId → human-readable name
    private final Map<String, String> nameByDocId = new HashMap<>();

    // full entity snapshot: UID → Entity
    private final Map<EntityUID, Entity> entitiesByUid = new HashMap<>();

    // most recently staged schema (null if none has been set)
    private AuthzSchema schema;

    // count of policy docs rejected during the current (pre-commit) window
    private final AtomicInteger rejectedSinceLastCommit = new AtomicInteger();

    /**
     * Parse and stage a policy doc.
     *
     * <p>On a parse error the doc is SKIPPED (staging map unchanged for that docId) and
     * rejectedSinceLastCommit is bumped. The previous Snapshot is left intact.
     *
     * @param docId      stable document identifier
     * @param name       human-readable policy name (stored in {@code nameByDocId})
     * @param policyText Cedar source text
     * @return true if accepted and staged; false if rejected
     */
    boolean stagePolicy(String docId, String name, String policyText) {
        Objects.requireNonNull(docId, "docId must not be null");
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(policyText, "policyText must not be null");

        // Parse with rename for uniqueness so two policies with same authored id do not collide.
        // Parsing happens outside the write lock.
        List<Policy> renamed;
        try {
            renamed = parseAndRename(docId, policyText);
        } catch (AuthzParseException e) {
            rejectedSinceLastCommit.incrementAndGet();
            log.warn("Skipping unparseable policy doc id='{}' name='{}': {}", docId, name, e.getMessage());
            return false;
        }

        synchronized (writeLock) {
            policiesByDocId.put(docId, renamed);
            nameByDocId.put(docId, name);
        }
        return true;
    }

    /**
     * Remove a staged policy doc by id.
     */
    void unstagePolicy(String docId) {
        Objects.requireNonNull(docId, "docId must not be null");
        synchronized (writeLock) {
            // remove both maps atomically under the write lock
            policiesByDocId.remove(docId);
            nameByDocId.remove(docId);
        }
    }

    /**
     * Stage (or replace) a Cedar entity by its fully-qualified UID string.
     *
     * <p>Attribute values are converted to {@link Value} via
     * {@link ValueConverter#attributesToValues(Map)}. Parent UID strings are parsed into
     * {@link EntityUID} objects via {@link ValueConverter#parseParents(List)}.
     *
     * <p>If the UID cannot be parsed or conversion throws, the entity is SKIPPED; the staging map
     * is left unchanged and a WARN is logged.
     *
     * @param entityUid   fully-qualified UID in Cedar syntax, e.g. {@code "User::\"alice\""}
     * @param attrMap     raw attribute map — values converted via {@link ValueConverter#attributesToValues}
     * @param parentUids  parent UID strings in Cedar syntax (may be null or empty)
     * @return true if accepted and staged; false if rejected
     */
    boolean stageEntity(String entityUid, Map<String, Object> attrMap, List<String> parentUids) {
        Objects.requireNonNull(entityUid, "uid must not be null");

        EntityUID uid;
        Map<String, Value> attributes;
        Set<EntityUID> parents;

        try {
            uid = EntityUID.parse(entityUid);
            attributes = ValueConverter.attributesToValues(attrMap);
            parents = ValueConverter.parseParents(parentUids);
        } catch (RuntimeException ex) {
            log.warn("Skipping entity with unparseable UID '{}': {}", entityUid, ex.getMessage());
            return false;
        }

        synchronized (writeLock) {
            entitiesByUid.put(uid, new Entity(uid, attributes, parents));
        }
        return true;
    }

    /**
     * Remove a staged entity by UID string. Parse failures log a WARN and are
     * otherwise ignored.
     */
    void unstageEntity(String entityUid) {
        Objects.requireNonNull(entityUid, "uid must not be null");
        EntityUID uid;
        try {
            uid = EntityUID.parse(entityUid);
        } catch (RuntimeException ex) {
            log.warn("Cannot parse entity UID '{}' for removal: {}", entityUid, ex.getMessage());
            return;
        }
        synchronized (writeLock) {
            entitiesByUid.remove(uid);
        }
    }

    /**
     * Store/replace the staged schema. Takes effect on the next {@link #commit}.
     */
    void stageSchema(AuthzSchema schema) {
        synchronized (writeLock) {
            this.schema = schema;
        }
    }

    /**
     * Drain staging into a new Snapshot and publish it.
     *
     * <p>The drain, the {@link SnapshotPublisher} build and the {@link AtomicReference#set} all
     * run under the write lock, so a commit is atomic with respect to stage* calls and other
     * commits.
     *
     * @param snapshotRef atomic reference to the live snapshot
     * @return CommitResult with generation transition and drain counters
     */
    CommitResult commit(AtomicReference<Snapshot> snapshotRef) {
        CommitResult result;
        synchronized (writeLock) {
            StagedSnapshot staged = drainLocked();
            Snapshot previous = snapshotRef.get();
            Snapshot next = SnapshotPublisher.publish(staged, previous);
            snapshotRef.set(next);
            result = new CommitResult(
                    previous.commitGeneration(),
                    next.commitGeneration(),
                    next.policySet().size(),
                    next.entities().size(),
                    staged.docCount(),
                    staged.rejected());
        }
        return result;
    }

    // Copy staging snapshot into locals. Called only from commit() which holds writeLock.
    private StagedSnapshot drainLocked() {
        List<Policy> allPolicies = new ArrayList<>();
        Map<String, String> policyIdToName = new HashMap<>();
        int docs = 0;

        for (Map.Entry<String, List<Policy>> entry : policiesByDocId.entrySet()) {
            docs++;
            String docId = entry.getKey();
            String name = nameByDocId.getOrDefault(docId, docId);
            for (Policy p : entry.getValue()) {
                allPolicies.add(p);
                policyIdToName.put(p.id().value(), name);
            }
        }

        List<Entity> entities = new ArrayList<>(entitiesByUid.values());
        int rejected = rejectedSinceLastCommit.getAndSet(0);

        return new StagedSnapshot(allPolicies, policyIdToName, entities, schema, docs, rejected);
    }

    /**
     * Parse then re-wrap each Policy with a fresh unique PolicyId ("<docId>#<idx>") so two docs
     * that author the same {@code @id} do not collide in the PolicySet.
     */
    private static List<Policy> parseAndRename(String docId, String policyText) {
        PolicySet parsed = AuthzPolicyBuilder.parse(policyText);
        List<Policy> renamed = new ArrayList<>();
        int idx = 0;
        for (Policy p : parsed) {
            String uniqueId = docId + "#" + idx++;
            renamed.add(new Policy(
                    new PolicyId(uniqueId),
                    p.effect(),
                    p.condition(),
                    p.slotEnv(),
                    p.annotations()));
        }
        return renamed;
    }
}
