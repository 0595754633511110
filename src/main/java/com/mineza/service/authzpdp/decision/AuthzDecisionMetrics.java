package com.mineza.service.authzpdp.decision;

import io.gravitee.reporter.api.Reportable;

/**
 * What one evaluation or search request gives the host's reporters.
 *
 * @param timestamp   epoch milliseconds when the request was answered
 * @param nodeId      id of the node that answered
 * @param nodeHostname hostname of the node that answered
 * @param requestType whether the request was an evaluation or a search
 * @param decision    the decision of an evaluation; null for a search
 * @param resultCount the number of results of a search; null for an evaluation
 * @param durationNs  time the engine spent on the request
 */
public record AuthzDecisionMetrics(
    long timestamp,
    String nodeId,
    String nodeHostname,
    String environmentId,
    String targetPdpId,
    RequestType requestType,
    String decision,
    Integer resultCount,
    long durationNs
) implements Reportable {

    public enum RequestType {
        EVALUATION,
        SEARCH
    }
}
