package com.mineza.service.authzpdp.decision;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Hands each {@link AuthzDecisionMetrics} to the host's {@link ReporterService}. A reporter that throws
 * is logged and never fails the request.
 */
public class DefaultAuthzReporterService {

    private static final Logger log = NodeLoggerFactory.getLogger(DefaultAuthzReporterService.class);

    private final ReporterService reporterService;

    public DefaultAuthzReporterService(ReporterService reporterService) {
        this.reporterService = Objects.requireNonNull(reporterService, "reporterService");
    }

    public void report(AuthzDecisionMetrics metrics) {
        try {
            reporterService.report(metrics);
        } catch (RuntimeException e) {
            log.warn("Failed to report authz decision metrics for '{}:{}': {}",
                metrics.environmentId(), metrics.targetPdpId(), e.getMessage());
        }
    }
}
