/*
 * Builds the metrics record for each evaluation or search request. Both public methods go through
 * metrics(), which adds the node's id and hostname and the current time. An evaluation carries its
 * decision name and a null result count; a search carries its result count and a null decision.
 */
package com.mineza.service.authzpdp.decision;

import com.mineza.service.authzpdp.engine.EvalResult;
import com.mineza.service.authzpdp.eventbus.SearchResult;

import io.gravitee.node.api.Node;

import java.util.Objects;

/**
 * Builds {@link AuthzDecisionMetrics} stamped with the running node and the current time.
 */
public class AuthzDecisionMetricsFactory {

    private final Node node;

    public AuthzDecisionMetricsFactory(Node node) {
        // A null node is rejected here, so metrics() never checks it per request.
        this.node = Objects.requireNonNull(node, "node");
    }

    public AuthzDecisionMetrics forEvaluation(String environmentId, String targetPdpId, EvalResult result) {
        return metrics(environmentId, targetPdpId, AuthzDecisionMetrics.RequestType.EVALUATION,
            result.decision().name(), null, result.evaluationDurationNs());
    }

    public AuthzDecisionMetrics forSearch(String environmentId, String targetPdpId, SearchResult result) {
        // The count is the size of the result list; for example, three results give resultCount 3.
        return metrics(environmentId, targetPdpId, AuthzDecisionMetrics.RequestType.SEARCH,
            null, result.results().size(), result.evaluationDurationNs());
    }

    private AuthzDecisionMetrics metrics(
        String environmentId,
        String targetPdpId,
        AuthzDecisionMetrics.RequestType requestType,
        String decision,
        Integer resultCount,
        long durationNs
    ) {
        // The time is read when the record is built, so it marks when the request was answered,
        // not when it arrived.
        return new AuthzDecisionMetrics(
            System.currentTimeMillis(),
            node.id(),
            node.hostname(),
            environmentId,
            targetPdpId,
            requestType,
            decision,
            resultCount,
            durationNs
        );
    }
}
