package com.mineza.service.authzpdp.engine;

import com.mineza.service.authzpdp.eventbus.SearchRequest;
import com.mineza.service.authzpdp.eventbus.SearchResult;

import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.schema.ActionSchema;
import io.gravitee.authz.engine.schema.AuthzSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Runs subject, resource and action searches against one pinned {@link Snapshot}.
 *
 * <p>A search enumerates a universe of candidates, evaluates each one through the {@link RequestEvaluator},
 * and pages the permitted set:</p>
 *
 * <ul>
 *   <li>subject search — candidates are the entities of {@code subject.type};</li>
 *   <li>resource search — candidates are the entities of {@code resource.type};</li>
 *   <li>action search — candidates are the declared actions whose {@code appliesTo} sets admit the request's
 *       types, plus the published {@code Action} entities.</li>
 * </ul>
 *
 * <p>Entity candidates are ordered by their id value, action candidates by qualified action name. Permitted
 * candidates are paged from an opaque token carrying a request fingerprint, so a replayed token cannot walk a
 * different request.</p>
 */
final class SearchExecutor {

  /**
   * Hard ceiling on candidates evaluated per page, so one request cannot walk an unbounded universe. Hitting
   * it without completing the page ends the page with a continuation token instead of returning a short,
   * token-less page that would read as "all results".
   */
  static final int MAX_SCAN = 10_000;

  /** The action entity type, unqualified. */
  static final String ACTION_TYPE = "Action";

  private final Snapshot snapshot;
  private final RequestEvaluator evaluator;

  /** @param evaluator evaluates each candidate request against the snapshot */
  SearchExecutor(Snapshot snapshot, RequestEvaluator evaluator) {
    this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
    this.evaluator = Objects.requireNonNull(evaluator, "evaluator");
  }

  /**
   * Runs one search against the pinned snapshot and returns one permitted-entity page.
   * A page token that does not match the request's fingerprint is invalid rather than clamped to an arbitrary offset.
   */
  SearchResult search(SearchRequest req) {
    Objects.requireNonNull(req, "SearchRequest must not be null");

    // Timed from before enumeration, so the reported duration covers building and sorting the
    // universe as well as evaluation.
    long start = System.nanoTime();
    // Action search enumerates action names rather than entities of one type, so it leaves before
    // the type lookup below.
    if (req.searchType() == SearchRequest.SearchType.ACTION) {
      return searchActions(req, start);
    }
    // Throws IllegalArgumentException for a blank subject or resource type before any entity is
    // enumerated.
    String axisType = axisType(req);
    List<Entity> candidates = candidatesByType(axisType);
    return page(req, candidates,
        entity -> permits(buildRequest(req, entity))
            ? SearchResult.EntityRef.ofTyped(entity.uid().type().name(),
                entity.uid().id().value(), Map.of())
            : null, start);
  }

  /**
   * The universe is the union of the schema's declared actions whose {@code appliesTo} sets admit the request's
   * types and the published {@code Action} entities.
   */
  private SearchResult searchActions(SearchRequest req, long start) {
    // Declarations and standalone Action entities merge into one sorted set, so the merge order cannot
    // become the page order.
    Set<String> candidateNames = new LinkedHashSet<>();
    AuthzSchema schema = snapshot.schema();
    // With no schema, or no declared actions, only the published Action entities form the
    // universe.
    if (schema != null && schema.actions() != null) {
      String principalType = req.subjectType();
      String resourceType = req.resourceType();
      for (Map.Entry<EntityUID, ActionSchema> entry : schema.actions().entrySet()) {
        ActionSchema action = entry.getValue();
        if (appliesToType(action.appliesTo_principalTypes(), principalType)
            && appliesToType(action.appliesTo_resourceTypes(), resourceType)) {
          // The set keeps a single copy of a name that is both declared and published as an
          // entity.
          candidateNames.add(ActionUid.qualifiedName(entry.getKey()));
        }
      }
    }
    for (Entity entity : snapshot.entities().all()) {
      String type = entity.uid().type().name();
      // Matches Action and any namespaced Type::Action, but not a type that merely ends in Action,
      // such as ReadAction.
      if (type.equals(ACTION_TYPE) || type.endsWith("::" + ACTION_TYPE)) {
        candidateNames.add(ActionUid.qualifiedName(entity.uid()));
      }
    }
    // Sorted names give every page of the same request the same order, which the token offsets
    // rely on.
    List<String> sorted = new ArrayList<>(candidateNames);
    sorted.sort(Comparator.naturalOrder());
    // The candidate action name replaces the request's own action slot.
    return page(req, sorted,
        actionName -> permits(new EvalRequest(
            req.subjectType() != null ? req.subjectType() : "",
            req.subjectId() != null ? req.subjectId() : "",
            actionName,
            req.resourceType() != null ? req.resourceType() : "",
            req.resourceId() != null ? req.resourceId() : "",
            req.context(),
            req.subjectProperties(),
            req.resourceProperties(),
            req.actionProperties()))
            ? SearchResult.EntityRef.ofAction(actionName) : null,
        start);
  }

  /**
   * Walks {@code candidates} in order from the token's offset, collecting up to the page size of permitted
   * refs while scanning at most {@link #MAX_SCAN} candidates. The continuation token is absent only when no
   * permitted candidate remains in the scanned window and the universe is exhausted.
   */
  private <T> SearchResult page(SearchRequest req, List<T> candidates,
      Function<T, SearchResult.EntityRef> permittedRef, long start) {
    SearchPage page = SearchPage.of(req);
    List<SearchResult.EntityRef> results = new ArrayList<>(page.size());
    // Long arithmetic keeps an offset near Integer.MAX_VALUE from overflowing, and min then bounds
    // the result by the list size, so the cast is exact. An offset at or past the end gives an
    // empty page with no token.
    int scanEnd = (int) Math.min(candidates.size(), (long) page.offset() + MAX_SCAN);
    int cursor = page.offset();
    // A zero page size evaluates nothing here; the token below still moves past the first
    // permitted candidate.
    while (cursor < scanEnd && results.size() < page.size()) {
      SearchResult.EntityRef ref = permittedRef.apply(candidates.get(cursor));
      if (ref != null) {
        results.add(ref);
      }
      // The cursor counts scanned candidates, not permitted ones: with offset 0, size 2 and
      // candidates a, b, c where a and c are permitted, the loop stops after c with cursor 3.
      cursor++;
    }
    return new SearchResult(results,
        nextToken(page, candidates, permittedRef, cursor, scanEnd),
        System.nanoTime() - start);
  }

  /**
   * The continuation token: points at the first permitted candidate at-or-after {@code cursor} within
   * {@code scanEnd} (one past it for a zero-size page), else at {@code scanEnd} when candidates remain beyond
   * the scan window, else none.
   */
  private static <T> String nextToken(SearchPage page, List<T> candidates,
      Function<T, SearchResult.EntityRef> permittedRef, int cursor, int scanEnd) {
    // Resumes where the page loop stopped, so the page loop and this lookahead together evaluate
    // at most MAX_SCAN candidates. The permitted candidate found here is evaluated again on the
    // next page.
    for (int i = cursor; i < scanEnd; i++) {
      if (permittedRef.apply(candidates.get(i)) != null) {
        // For a zero-size page, pointing one past the found candidate keeps repeated empty pages
        // from handing back the same token forever.
        int offset = page.size() == 0 ? i + 1 : i;
        return page.tokenAt(offset);
      }
    }
    // Nothing permitted in the window: a capped scan still returns a token at scanEnd, and only an
    // exhausted universe yields null.
    return scanEnd < candidates.size() ? page.tokenAt(scanEnd) : null;
  }

  /** Evaluates one fully-formed candidate request; only {@link EvalResult.Decision#PERMIT} counts. */
  private boolean permits(EvalRequest request) {
    return evaluator.evaluate(snapshot, request).decision() == EvalResult.Decision.PERMIT;
  }

  /**
   * {@code true} when a declared {@code appliesTo} set imposes no constraint or names the requested type.
   * Declared types may be namespace-qualified while the request may use a simple name.
   */
  private static boolean appliesToType(Set<String> allowedTypes, String type) {
    // A null or empty appliesTo set admits every type, even when the request names none.
    if (allowedTypes == null || allowedTypes.isEmpty()) {
      return true;
    }
    if (type == null) {
      return false;
    }
    Predicate<String> matchesRequested = typeMatcher(type);
    for (String allowed : allowedTypes) {
      if (matchesRequested.test(allowed)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Type names carry a namespace path ({@code "Style::User"}); a request may name either the qualified type or
   * just the simple name. An already-qualified request type matches exactly; a simple-name request matches by
   * stripping the namespace.
   */
  private static Predicate<String> typeMatcher(String requested) {
    // A qualified request such as A::User must equal the declared name exactly, so it does not
    // match B::User.
    if (requested.contains("::")) {
      return requested::equals;
    }
    // A simple name such as User matches User, A::User and A::B::User alike.
    return declared -> stripNamespace(declared).equals(requested);
  }

  private static String stripNamespace(String name) {
    if (name == null) {
      return "";
    }
    // The last separator wins, so A::B::User strips to User.
    int idx = name.lastIndexOf("::");
    return idx >= 0 ? name.substring(idx + 2) : name;
  }

  /**
   * The entity type a subject/resource search enumerates, required non-blank: a missing type is a malformed
   * request, not an invitation to walk the whole store.
   */
  private static String axisType(SearchRequest req) {
    return switch (req.searchType()) {
      case SUBJECT ->
        requireNonBlank(req.subjectType(), "subject.type required for SUBJECT search");
      case RESOURCE ->
        requireNonBlank(req.resourceType(), "resource.type required for RESOURCE search");
      case ACTION -> ACTION_TYPE;
    };
  }

  /**
   * Candidate entities of the given type, sorted by id value rather than the store's iteration order, so page
   * offsets are stable. A simple type name matches regardless of namespace.
   */
  private List<Entity> candidatesByType(String type) {
    List<Entity> filtered = new ArrayList<>();
    Predicate<String> matchesRequested = typeMatcher(type);
    for (Entity e : snapshot.entities().all()) {
      if (matchesRequested.test(e.uid().type().name())) {
        filtered.add(e);
      }
    }
    filtered.sort(Comparator.comparing(e -> e.uid().id().value()));
    return filtered;
  }

  /** Builds the per-candidate evaluation request for the search type, holding the request-fixed fields fixed. */
  private static EvalRequest buildRequest(SearchRequest req, Entity candidate) {
    return switch (req.searchType()) {
      case SUBJECT -> new EvalRequest(
          candidate.uid().type().name(),
          candidate.uid().id().value(),
          req.actionName() != null ? req.actionName() : "",
          req.resourceType() != null ? req.resourceType() : "",
          req.resourceId() != null ? req.resourceId() : "",
          req.context(),
          Map.of(),  // no request-supplied subject properties for a candidate subject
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
          Map.of(),  // no request-supplied resource properties for a candidate resource
          req.actionProperties());
      case ACTION -> new EvalRequest(
          req.subjectType() != null ? req.subjectType() : "",
          req.subjectId() != null ? req.subjectId() : "",
          candidate.uid().id().value(),
          req.resourceType() != null ? req.resourceType() : "",
          req.resourceId() != null ? req.resourceId() : "",
          req.context(),
          req.subjectProperties(),
          req.resourceProperties(),
          req.actionProperties());
    };
  }

  private static String requireNonBlank(String value, String message) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }
}
