package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.api.Context;
import io.gravitee.authz.engine.api.Decision;
import io.gravitee.authz.engine.api.Diagnostics;
import io.gravitee.authz.engine.api.Request;
import io.gravitee.authz.engine.api.Response;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.errors.EvaluationException;
import io.gravitee.authz.engine.value.Value;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Per-request evaluator: issues a single {@code isAuthorized} engine call, merges the effective
 * request context, enriches entities with request-scoped properties via a copy-on-write overlay,
 * and maps the engine {@link Response} to the service-facing {@link EvalResult}.
 * <p>
 * This class holds no mutable state; every method works on a {@link Snapshot} captured by the
 * caller and the given {@link EvalRequest}.
 */
final class RequestEvaluator {

    private static final Logger log = NodeLoggerFactory.getLogger(RequestEvaluator.class);

    private static final String DEFAULT_RESOURCE_TYPE = "Resource";

    /**
     * Evaluates an authorization request against a caller-captured snapshot.
     *
     * @param req the evaluation request
     * @return evaluation result with decision and matched policies
     * @throws NullPointerException if {@code req} is {@code null}
     */
    EvalResult evaluate(Snapshot snapshot, EvalRequest req) {
        // Only the request is checked here; a null snapshot fails at the policy-set check below.
        Objects.requireNonNull(req, "EvalRequest must not be null");
        // The timer starts before every early return, so each result carries a duration.
        long start = System.nanoTime();

        // Returns before any UID is built, so even a malformed request gets "No applicable policy"
        // when nothing is loaded.
        if (snapshot.policySet().size() == 0) {
            return new EvalResult(
                EvalResult.Decision.NOT_APPLICABLE,
                Collections.emptyList(),
                List.of("No applicable policy"),
                System.nanoTime() - start
            );
        }

        EntityUID principalUid;
        EntityUID actionUid;
        EntityUID resourceUid;
        // Any UID construction failure becomes NOT_APPLICABLE carrying the message, instead of an
        // exception reaching the caller.
        try {
            principalUid = new EntityUID(req.subjectType(), req.subjectId());
            actionUid = ActionUid.resolve(req.action(), req.actionProperties());
            // A null or blank resource type falls back to `Resource`.
            resourceUid = new EntityUID(resourceType(req.resourceType()), req.resourceId());
        } catch (RuntimeException e) {
            log.warn("Could not build engine UIDs for request: {}", e.getMessage());
            return new EvalResult(
                EvalResult.Decision.NOT_APPLICABLE,
                Collections.emptyList(),
                List.of("Invalid request UIDs: " + e.getMessage()),
                System.nanoTime() - start
            );
        }

        Context context = buildMergedContext(req);

        Request engineRequest = new Request(principalUid, actionUid, resourceUid, context);

        // Request-scoped properties go into a copy-on-write view; the snapshot's entities are not
        // modified.
        Entities entitiesForEval = enrichEntities(
            snapshot.evaluationEntities(),
            principalUid,
            req.subjectProperties(),
            resourceUid,
            req.resourceProperties()
        );

        Response engineResponse;
        try {
            // Engine evaluation errors expose their message in the reason. Any other runtime
            // failure is logged with its stack trace and reported with a fixed reason.
            engineResponse = snapshot.authorizer().isAuthorized(engineRequest, snapshot.policySet(), entitiesForEval);
        } catch (EvaluationException e) {
            // Engine error: not applicable, with the error as reason
            log.warn("Engine evaluation error: {}", e.getMessage());
            return new EvalResult(
                EvalResult.Decision.NOT_APPLICABLE,
                Collections.emptyList(),
                List.of("Engine evaluation error: " + e.getMessage()),
                System.nanoTime() - start
            );
        } catch (RuntimeException e) {
            log.error("Unexpected engine error", e);
            return new EvalResult(
                EvalResult.Decision.NOT_APPLICABLE,
                Collections.emptyList(),
                List.of("Unexpected engine error"),
                System.nanoTime() - start
            );
        }

        return mapResponse(
            engineResponse,
            snapshot.policyIdToName(),
            snapshot.policyIdToReason(),
            snapshot.policyIdToRevision(),
            start
        );
    }

    private static String resourceType(String resourceType) {
        // isBlank means a whitespace-only type also gets the default.
        return resourceType != null && !resourceType.isBlank() ? resourceType : DEFAULT_RESOURCE_TYPE;
    }

    /**
     * Merges the request context and action properties into a single engine {@code Context}.
     * Action properties override context on collision.
     */
    private static Context buildMergedContext(EvalRequest req) {
        Map<String, Object> ctxRaw = req.context();
        Map<String, Object> actionProps = req.actionProperties();
        boolean hasCtx = ctxRaw != null && !ctxRaw.isEmpty();
        boolean hasActionProps = actionProps != null && !actionProps.isEmpty();

        // Single-source cases convert that map directly, with no intermediate copy.
        if (!hasCtx && !hasActionProps) {
            return Context.empty();
        }
        if (!hasActionProps) {
            return ValueConverter.buildContext(ctxRaw);
        }
        if (!hasCtx) {
            return ValueConverter.buildContext(actionProps);
        }

        // Insertion order keeps context keys first, and the second putAll lets action properties
        // win. Example: context {a:1, b:2} with action {b:3} gives {a:1, b:3}.
        Map<String, Object> merged = new LinkedHashMap<>(ctxRaw.size() + actionProps.size());
        merged.putAll(ctxRaw);
        merged.putAll(actionProps);
        return ValueConverter.buildContext(merged);
    }

    /**
     * Enriches the evaluation entity view with request-scoped properties for the subject and/or
     * the resource. When neither has properties supplied, the original {@link Entities} is returned
     * unchanged; otherwise a new view is built that overlays attributes onto the matching
     * existing entities or appends fresh ones when none match.
     * <p>
     * Copy-on-write: the original {@link Entities} is never mutated.
     */
    private static Entities enrichEntities(
        Entities original,
        EntityUID subjectUid,
        Map<String, Object> subjectProperties,
        EntityUID resourceUid,
        Map<String, Object> resourceProperties
    ) {
        boolean hasSubjectProps = subjectProperties != null && !subjectProperties.isEmpty();
        boolean hasResourceProps = resourceProperties != null && !resourceProperties.isEmpty();
        if (!hasSubjectProps && !hasResourceProps) {
            return original;
        }
        // At most two entries: one for the subject and one for the resource.
        Map<EntityUID, Map<String, Object>> overlays = new HashMap<>(2);
        if (hasSubjectProps) {
            overlays.put(subjectUid, subjectProperties);
        }
        if (hasResourceProps) {
            // If subject and resource are the same entity, merge the two property bags; resource
            // properties win on collision.
            overlays.merge(resourceUid, resourceProperties, RequestEvaluator::mergeProperties);
        }

        List<Entity> result = new ArrayList<>(original.size() + overlays.size());

        for (Entity e : original.all()) {
            // remove applies each overlay at most once; whatever is left afterwards has no
            // matching entity in the store.
            Map<String, Object> overlay = overlays.remove(e.uid());
            result.add(overlay != null ? overlayEntity(e, e.uid(), overlay) : e);
        }
        // Entities that are not in the store: construct them fresh with just the request properties.
        for (Map.Entry<EntityUID, Map<String, Object>> entry : overlays.entrySet()) {
            // Entities built fresh have only the request properties, with no parents and no tags.
            result.add(overlayEntity(null, entry.getKey(), entry.getValue()));
        }

        // A new view is built from the list, so the snapshot's entities are never modified.
        return Entities.create(result);
    }

    private static Map<String, Object> mergeProperties(Map<String, Object> first, Map<String, Object> second) {
        Map<String, Object> merged = new HashMap<>(first.size() + second.size());
        merged.putAll(first);
        merged.putAll(second);
        return merged;
    }

    /**
     * Produces a new {@link Entity} that reuses the original parents and tags (when present) and
     * overlays {@code properties} onto the original attributes. A {@code null} {@code existing}
     * means the entity is not in the store — construct fresh with just the given properties.
     */
    private static Entity overlayEntity(Entity existing, EntityUID uid, Map<String, Object> properties) {
        // Copying the attributes keeps the stored entity unchanged; overlay values replace stored
        // ones on name collision.
        Map<String, Value> merged = existing != null ? new HashMap<>(existing.attrs()) : new HashMap<>();
        merged.putAll(ValueConverter.attributesToValues(properties));

        // Parents and tags are reused as they are, not copied.
        Set<EntityUID> parents = existing != null ? existing.parents() : Set.of();
        Map<String, Value> tags = existing != null ? existing.tags() : Map.of();
        return new Entity(uid, merged, parents, tags);
    }

    private static EvalResult mapResponse(
        Response engineResponse,
        Map<String, String> policyIdToName,
        Map<String, String> policyIdToReason,
        Map<String, String> policyIdToRevision,
        long start
    ) {
        Decision engineDecision = engineResponse.decision();
        Diagnostics diagnostics = engineResponse.diagnostics();

        Set<PolicyId> permitIds = diagnostics.permitDeterminingPolicies();
        Set<PolicyId> forbidIds = diagnostics.forbidDeterminingPolicies();

        // Permit entries always come before forbid entries in the result.
        List<EvalResult.MatchedPolicy> matched = new ArrayList<>(permitIds.size() + forbidIds.size());
        for (PolicyId pid : permitIds) {
            // The name falls back to the policy id. The revision is null when none is known.
            String name = policyIdToName.getOrDefault(pid.value(), pid.value());
            matched.add(
                new EvalResult.MatchedPolicy(
                    pid.value(),
                    name,
                    policyIdToRevision.get(pid.value()),
                    EvalResult.MatchedPolicy.Effect.PERMIT
                )
            );
        }
        for (PolicyId pid : forbidIds) {
            String name = policyIdToName.getOrDefault(pid.value(), pid.value());
            matched.add(
                new EvalResult.MatchedPolicy(
                    pid.value(),
                    name,
                    policyIdToRevision.get(pid.value()),
                    EvalResult.MatchedPolicy.Effect.FORBID
                )
            );
        }

        EvalResult.Decision decision;
        // With no determining policies the result is NOT_APPLICABLE, whatever the engine decided.
        if (matched.isEmpty()) {
            decision = EvalResult.Decision.NOT_APPLICABLE;
        } else if (!forbidIds.isEmpty()) {
            // Any determining forbid policy decides the outcome.
            decision = EvalResult.Decision.FORBID;
        } else if (engineDecision == Decision.ALLOW) {
            decision = EvalResult.Decision.PERMIT;
        } else {
            // Permit policies matched but the engine did not allow.
            decision = EvalResult.Decision.NOT_APPLICABLE;
        }

        List<String> reasonAnnotations = buildReasonAnnotations(decision, matched, policyIdToReason);
        return new EvalResult(decision, matched, reasonAnnotations, System.nanoTime() - start);
    }

    /**
     * Assembles the human-readable reasons for the decision; every outcome, including
     * {@code NOT_APPLICABLE}, gets at least one reason when a policy decided it.
     */
    private static List<String> buildReasonAnnotations(
        EvalResult.Decision decision,
        List<EvalResult.MatchedPolicy> matched,
        Map<String, String> declaredReasons
    ) {
        return switch (decision) {
            // This fixed reason is used even when permit policies matched but the engine did not
            // allow.
            case NOT_APPLICABLE -> List.of("No applicable policy");
            case PERMIT -> reasonsFor(matched, EvalResult.MatchedPolicy.Effect.PERMIT, "Permitted", declaredReasons);
            case FORBID -> reasonsFor(matched, EvalResult.MatchedPolicy.Effect.FORBID, "Forbidden", declaredReasons);
        };
    }

    /**
     * Reasons from the matched policies of the given effect: the declared reason of each, or a
     * sentence naming the policy when it declares none.
     */
    private static List<String> reasonsFor(
        List<EvalResult.MatchedPolicy> matched,
        EvalResult.MatchedPolicy.Effect effect,
        String verb,
        Map<String, String> declaredReasons
    ) {
        return matched
            .stream()
            .filter(m -> m.effect() == effect)
            .map(m -> {
                // Looked up by policy id. Without a declared reason the text reads, for example,
                // "Forbidden by policy 'deny-guests'".
                String declared = declaredReasons.get(m.policyId());
                return declared != null ? declared : verb + " by policy '" + m.policyName() + "'";
            })
            .toList();
    }
}
