package com.mineza.service.authzpdp.eventbus;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetricsFactory;
import com.mineza.service.authzpdp.decision.DefaultAuthzReporterService;
import com.mineza.service.authzpdp.engine.AuthzPdpEngine;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * Runs searches against one engine, on {@code .search.execute}, and reports each one. Body and reply
 * follow {@link SearchRequestCodec} and {@link SearchResultCodec}; a bad request (wire version,
 * searchType, missing type, bad or foreign page token) fails with 400.
 */
public class AuthzPdpSearchBusConsumer extends AbstractAuthzPdpBusConsumer {

    private final DefaultAuthzReporterService reporterService;
    private final AuthzDecisionMetricsFactory metricsFactory;

    public AuthzPdpSearchBusConsumer(
        Vertx vertx,
        AuthzPdpEngine engine,
        String environmentId,
        String targetPdpId,
        DefaultAuthzReporterService reporterService,
        AuthzDecisionMetricsFactory metricsFactory
    ) {
        super(
            vertx,
            EventBusAddresses.searchExecute(EventBusAddresses.runtimeKey(environmentId, targetPdpId)),
            "Search",
            engine,
            environmentId,
            targetPdpId
        );
        this.reporterService = reporterService;
        this.metricsFactory = metricsFactory;
    }

    @Override
    protected JsonObject handle(JsonObject body) {
        SearchResult result = engine.search(SearchRequestCodec.fromJson(body));
        reporterService.report(metricsFactory.forSearch(environmentId, targetPdpId, result));
        return SearchResultCodec.toJson(result);
    }
}
