/*
 * Consumer for evaluation requests on one environment and target PDP's address. It unpacks the
 * subject, action, resource and context sections of the body into an EvalRequest and has the
 * engine evaluate it. It then reports metrics for the decision and replies with the result as
 * JSON. Failures are turned into replies by the base class's onMessage: an
 * IllegalArgumentException becomes 400 and any other exception becomes 500.
 */
package com.mineza.service.authzpdp.eventbus;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetricsFactory;
import com.mineza.service.authzpdp.decision.DefaultAuthzReporterService;
import com.mineza.service.authzpdp.engine.AuthzPdpEngine;
import com.mineza.service.authzpdp.engine.EvalRequest;
import com.mineza.service.authzpdp.engine.EvalResult;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * Evaluates requests against one engine, on {@code .eval.execute}, and reports each decision.
 *
 * <p>Body, in the sections of {@link SearchRequestCodec}'s wire schema:
 * {@code {"subject": {"type", "id", "properties"}, "action": {"name", "properties"},
 * "resource": {"type", "id", "properties"}, "context": {...}}}. The reply is the {@link EvalResult}:
 * {@code {"decision", "matchedPolicies": [{"policyId", "policyName", "policyRevision", "effect"}],
 * "reasonAnnotations": [...], "evaluationDurationNs"}}.
 */
public class AuthzPdpEvalBusConsumer extends AbstractAuthzPdpBusConsumer {

    private final DefaultAuthzReporterService reporterService;
    private final AuthzDecisionMetricsFactory metricsFactory;

    public AuthzPdpEvalBusConsumer(
        Vertx vertx,
        AuthzPdpEngine engine,
        String environmentId,
        String targetPdpId,
        DefaultAuthzReporterService reporterService,
        AuthzDecisionMetricsFactory metricsFactory
    ) {
        // The address is derived from the environment and target PDP ids, so each pair gets its
        // own address; "Eval" names the request in logs and failure messages.
        super(
            vertx,
            EventBusAddresses.evalExecute(EventBusAddresses.runtimeKey(environmentId, targetPdpId)),
            "Eval",
            engine,
            environmentId,
            targetPdpId
        );
        this.reporterService = reporterService;
        this.metricsFactory = metricsFactory;
    }

    @Override
    protected JsonObject handle(JsonObject body) {
        // A missing section falls back to an empty object, so its type, id and name reach the
        // engine as null instead of failing here.
        JsonObject subject = body.getJsonObject("subject", new JsonObject());
        JsonObject action = body.getJsonObject("action", new JsonObject());
        JsonObject resource = body.getJsonObject("resource", new JsonObject());
        EvalResult result = engine.evaluate(new EvalRequest(
            subject.getString("type"),
            subject.getString("id"),
            action.getString("name"),
            resource.getString("type"),
            resource.getString("id"),
            SearchRequestCodec.readMap(body.getJsonObject("context")),
            SearchRequestCodec.readMap(subject.getJsonObject("properties")),
            SearchRequestCodec.readMap(resource.getJsonObject("properties")),
            SearchRequestCodec.readMap(action.getJsonObject("properties"))
        ));
        // Reporting comes after evaluation and before the reply; the reporter service logs a
        // throwing reporter instead of failing the request.
        reporterService.report(metricsFactory.forEvaluation(environmentId, targetPdpId, result));
        // The reply's fields follow the EvalResult components.
        return JsonObject.mapFrom(result);
    }
}
