package com.mineza.service.authzpdp.engine;

import com.mineza.service.authzpdp.eventbus.SearchRequest;
import com.mineza.service.authzpdp.eventbus.SearchResult;

import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.schema.ActionSchema;
import io.gravitee.authz.engine.schema.AuthzSchema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Executes SUBJECT, RESOURCE and ACTION search requests against an immutable {@link Snapshot}.
 *
 * <p>Candidates of the searched type are scanned in memory in a stable order. For each candidate
 * an {@link EvalRequest} is built and passed to {@link RequestEvaluator}; only PERMIT decisions
 * become {@link SearchResult} entries, everything else is excluded.
 *
 * <p>The caller's {@code pageSize} is clamped to {@link #MAX_PAGE_SIZE}, and at most
 * {@link #MAX_SCAN} candidates are evaluated per call. When the scan stops early, the returned
 * {@link SearchResult#nextToken()} continues where this call left off.
 */
final class SearchExecutor {

    /**
     * Hard upper bound for {@code pageSize}. Caller-supplied values above this clamp at this
     * value without throwing.
     */
    static final int MAX_PAGE_SIZE = 1000;

    /**
     * Cap on candidates evaluated per search call. Remaining candidates are reachable via the
     * page token.
     */
    static final int MAX_SCAN = 10_000;

    /**
     * The type-axis value for ACTION search. Action entities are recognized with or without a
     * namespace prefix.
     */
    static final String ACTION_TYPE = "Action";

    private final Snapshot snapshot;
    private final RequestEvaluator evaluator;

    SearchExecutor(Snapshot snapshot, RequestEvaluator evaluator) {
        // Both are fixed for the executor's lifetime, so every page of one executor is computed
        // against the same snapshot.
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        this.evaluator = Objects.requireNonNull(evaluator, "evaluator");
    }

    /**
     * Execute the search.
     *
     * @param req normalized inbound search request
     * @return PERMIT results in stable id order with the next continuation token
     *     (or {@code nextToken == null} on last page)
     */
    SearchResult search(SearchRequest req) {
        Objects.requireNonNull(req, "SearchRequest must not be null");
        // Taken before the branch, so the reported duration includes action enumeration and
        // sorting.
        long start = System.nanoTime();

        // ACTION returns early because axisType and buildRequest are never used for it. The clamp
        // and the token handling are repeated in searchActions.
        if (req.searchType() == SearchRequest.SearchType.ACTION) {
            return searchActions(req, start);
        }

        // Throws IllegalArgumentException when the searched axis type is null or blank.
        String axisType = axisType(req);
        List<Entity> candidates = candidatesByType(axisType);

        // A malformed or negative token throws IllegalArgumentException before any candidate is
        // evaluated. An offset past the end yields an empty page with a null token.
        int offset = decodeOffset(req.pageNextToken());
        // Clamp to [1, MAX_PAGE_SIZE]: a pageSize of 0 or -5 becomes 1, and 5000 becomes 1000.
        int pageSize = Math.min(Math.max(req.pageSize(), 1), MAX_PAGE_SIZE);

        List<SearchResult.EntityRef> results = new ArrayList<>(pageSize);
        int scanned = 0;
        int i = offset;
        // The scan stops on whichever limit is hit first. scanned counts every evaluated
        // candidate, including denials, so a page can hold fewer than pageSize results and still
        // carry a non-null token.
        while (i < candidates.size() && results.size() < pageSize && scanned < MAX_SCAN) {
            Entity candidate = candidates.get(i);
            EvalRequest perCandidate = buildRequest(req, candidate);
            EvalResult evalResult = evaluator.evaluate(snapshot, perCandidate);
            if (evalResult.decision() == EvalResult.Decision.PERMIT) {
                results.add(
                        SearchResult.EntityRef.ofTyped(
                                candidate.uid().type().name(),
                                candidate.uid().id().value(),
                                Map.of()));
            }
            i++;
            scanned++;
        }

        // The token holds the index after the last evaluated candidate. For example, starting at 0
        // with 25,000 candidates and no permits, the scan stops at MAX_SCAN and the token encodes
        // 10000. The token is null only when the list was exhausted.
        String nextToken = (i < candidates.size()) ? encodeOffset(i) : null;
        long duration = System.nanoTime() - start;
        return new SearchResult(results, nextToken, duration);
    }

    /**
     * ACTION mode: enumerates declared actions and evaluates each one.
     *
     * <p>Candidates are collected from two sources and merged:
     * <ol>
     *   <li>AuthzSchema.actions entries whose appliesTo_principalTypes matches req.subjectType()
     *       AND appliesTo_resourceTypes matches req.resourceType(). Schema keys may be
     *       namespace-qualified (e.g. "App::Action::read"); the name after the last "::" is used.</li>
     *   <li>Entity instances with type "Action" or "*::Action", without any filter.</li>
     * </ol>
     *
     * @param req normalized ACTION search request; subject and resource types used for schema filter
     * @param start nanotime for duration computation
     * @return PERMIT results as action references
     */
    private SearchResult searchActions(SearchRequest req, long start) {
        // The set merges names that appear in both sources into one candidate. Its insertion order
        // is discarded by the sort below.
        Set<String> candidateNames = new LinkedHashSet<>();

        // Source 1: AuthzSchema.actions map, filtered by applies-to compatibility.
        AuthzSchema schema = snapshot.schema();
        if (schema != null && schema.actions() != null) {
            String principalType = req.subjectType();
            String resourceType = req.resourceType();
            for (Map.Entry<String, ActionSchema> entry : schema.actions().entrySet()) {
                ActionSchema action = entry.getValue();
                if (appliesToType(action.appliesTo_principalTypes(), principalType)
                        && appliesToType(action.appliesTo_resourceTypes(), resourceType)) {
                    // Extract display name: qualifiedId may be "namespace::name" — take leaf segment.
                    String qualifiedKey = entry.getKey();
                    // Keys are stripped to their leaf, so "A::Action::read" and "B::Action::read"
                    // collapse into one candidate "read".
                    candidateNames.add(stripNamespace(qualifiedKey));
                }
            }
        }
        // Source 2: Entity instances with type "Action" or "*::Action" (unfiltered).
        for (Entity entity : snapshot.entities().all()) {
            String t = entity.uid().type().name();
            // Matches "Action" and any namespaced form such as "App::Action". The entity id, not
            // its type, becomes the action name.
            if (t.equals(ACTION_TYPE) || t.endsWith("::Action")) {
                candidateNames.add(entity.uid().id().value());
            }
        }

        // Stable order (deterministic across calls).
        List<String> sorted = new ArrayList<>(candidateNames);
        // This is case-sensitive String order, so "Write" sorts before "read".
        sorted.sort(Comparator.naturalOrder());

        int offset = decodeOffset(req.pageNextToken());
        int pageSize = Math.min(Math.max(req.pageSize(), 1), MAX_PAGE_SIZE);

        List<SearchResult.EntityRef> results = new ArrayList<>(pageSize);
        int scanned = 0;
        int i = offset;
        while (i < sorted.size() && results.size() < pageSize && scanned < MAX_SCAN) {
            String actionName = sorted.get(i);
            // Same caller-supplied subject / resource / properties; only the action name varies.
            EvalRequest perCandidate = new EvalRequest(
                    req.subjectType() != null ? req.subjectType() : "",
                    req.subjectId() != null ? req.subjectId() : "",
                    actionName,
                    req.resourceType() != null ? req.resourceType() : "",
                    req.resourceId() != null ? req.resourceId() : "",
                    req.context(),
                    req.subjectProperties(),
                    req.resourceProperties(),
                    req.actionProperties());
            EvalResult evalResult = evaluator.evaluate(snapshot, perCandidate);
            if (evalResult.decision() == EvalResult.Decision.PERMIT) {
                results.add(SearchResult.EntityRef.ofAction(actionName));
            }
            i++;
            scanned++;
        }

        String nextToken = (i < sorted.size()) ? encodeOffset(i) : null;
        long duration = System.nanoTime() - start;
        return new SearchResult(results, nextToken, duration);
    }


    /**
     * Predicate: does an action with the given allowed types apply to {@code type}?
     *
     * <p>An empty / null allowed set means "applies to all types". A non-empty set requires
     * membership by either exact qualified name or by namespace-stripped match (e.g. "App::User"
     * matches candidate type "App::User" AND "User").
     */
    private static boolean appliesToType(Set<String> allowedTypes, String type) {
        // A non-empty allowed set with a null type never matches.
        if (allowedTypes == null || allowedTypes.isEmpty()) return true;
        if (type == null) return false;
        if (allowedTypes.contains(type)) return true;
        // Symmetric namespace tolerance: match on the bare terminal segment.
        String bareType = stripNamespace(type);
        for (String allowed : allowedTypes) {
            // Matching works in both directions: "User" matches allowed "App::User", and
            // "App::User" matches allowed "User".
            if (stripNamespace(allowed).equals(bareType)) return true;
        }
        return false;
    }

    /**
     * Strip the namespace prefix from a Cedar qualified name.
     *
     * @param name qualified (e.g. "Ns::User") or bare ("User") type or action name
     * @return terminal segment after the last {@code ::}, the original if no separator, or an
     *     empty string for null
     */
    private static String stripNamespace(String name) {
        if (name == null) return "";
        int idx = name.lastIndexOf("::");
        // Everything after the last separator is kept: "A::B::C" gives "C" and "Ns::" gives "".
        return idx >= 0 ? name.substring(idx + 2) : name;
    }

    /**
     * Returns the entity-type value driving the candidate enumeration.
     *
     * <p>ACTION mode is handled by {@link #searchActions(SearchRequest, long)}; it does not call
     * this method.
     */
    private static String axisType(SearchRequest req) {
        return switch (req.searchType()) {
            case SUBJECT -> requireNonBlank(req.subjectType(), "subject.type required for SUBJECT search");
            case RESOURCE -> requireNonBlank(req.resourceType(), "resource.type required for RESOURCE search");
            // The switch must cover every constant, but search() never reaches here with ACTION.
            case ACTION -> ACTION_TYPE;
        };
    }

    /**
     * Enumerates entities of the requested type, sorted by id. An entity matches by exact type
     * name or by namespace-stripped type name.
     */
    private List<Entity> candidatesByType(String type) {
        List<Entity> filtered = new ArrayList<>();
        String bareType = stripNamespace(type);
        for (Entity e : snapshot.entities().all()) {
            String entityType = e.uid().type().name();
            // Both sides are namespace-stripped, so a search for "App::User" also picks up
            // entities typed "Other::User" or plain "User".
            if (entityType.equals(type) || stripNamespace(entityType).equals(bareType)) {
                filtered.add(e);
            }
        }
        // Offsets index into this ordering, so they stay meaningful only while the candidate list
        // is unchanged. List.sort is stable, so entities sharing an id keep their order from
        // entities().all().
        filtered.sort(Comparator.comparing(e1 -> e1.uid().id().value()));
        return filtered;
    }

    /**
     * Project the per-candidate {@link EvalRequest} from the search inputs. The candidate replaces
     * the searched axis; the caller-supplied properties of the other axes and the context are
     * forwarded unchanged.
     *
     * <p>ACTION mode does NOT flow through this method — see {@link #searchActions(SearchRequest, long)}.
     */
    private static EvalRequest buildRequest(SearchRequest req, Entity candidate) {
        return switch (req.searchType()) {
            case SUBJECT -> new EvalRequest(
                    candidate.uid().type().name(),
                    candidate.uid().id().value(),
                    req.actionName() != null ? req.actionName() : "",
                    req.resourceType() != null ? req.resourceType() : "",
                    req.resourceId() != null ? req.resourceId() : "",
                    req.context(),
                    Map.of(), // subject properties vary per candidate — empty here
                    req.resourceProperties(),
                    req.actionProperties());
            case RESOURCE -> new EvalRequest(
                    req.subjectType() != null ? req.subjectType() : "",
                    req.subjectId() != null ? req.subjectId() : "",
                    req.actionName() != null ? req.actionName() : "",
                    candidate.uid().type().name(),
                    candidate.uid().id().value(),
                    req.context(),
                    req.subjectProperties(),
                    Map.of(), // resource properties vary per candidate — empty here
                    req.actionProperties());
            // The switch must cover every constant; search() routes ACTION to searchActions before
            // this is called.
            case ACTION -> new EvalRequest(
                    req.subjectType() != null ? req.subjectType() : "",
                    req.subjectId() != null ? req.subjectId() : "",
                    candidate.uid().id().value(),
                    req.resourceType() != null ? req.resourceType() : "",
                    req.resourceId() != null ? req.resourceId() : "",
                    req.context(),
                    req.subjectProperties(),
                    req.resourceProperties(),
                    req.actionProperties()); // action name is the candidate id
        };
    }

    private static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** Base64url-encoded numeric offset used as the page token. */
    static String encodeOffset(int offset) {
        // For example, offset 1000 encodes the text "1000" as "MTAwMA".
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(Integer.toString(offset).getBytes(StandardCharsets.UTF_8));
    }

    /** Decode a page token; null/blank → 0; malformed → {@link IllegalArgumentException}. */
    static int decodeOffset(String token) {
        if (token == null || token.isBlank()) return 0;
        try {
            String decoded =
                    new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            // Values outside the int range throw NumberFormatException and are reported as an
            // invalid token.
            int parsed = Integer.parseInt(decoded);
            // "-1" parses fine, so negatives need their own rejection.
            if (parsed < 0) throw new IllegalArgumentException("Invalid page token");
            return parsed;
        } catch (IllegalArgumentException e) {
            // catches both Base64.IllegalArgumentException (subclass of IAE) and
            // NumberFormatException (also a subclass of IAE)
            throw new IllegalArgumentException("Invalid page token");
        }
    }

}
