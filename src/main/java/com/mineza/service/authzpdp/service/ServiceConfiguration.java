/*
 * Wires the beans behind the per-(env, pdpId) engines: a metrics factory built from the node and a
 * reporter service wrapping the gateway's reporter both feed the engine registry, which PdpService
 * imports this configuration to receive.
 */
package com.mineza.service.authzpdp.service;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetricsFactory;
import com.mineza.service.authzpdp.decision.DefaultAuthzReporterService;
import com.mineza.service.authzpdp.registry.AuthzEngineRegistry;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.vertx.core.Vertx;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring beans for the per-(env, pdpId) GAPL Authz PDP engines.
 */
@Configuration
public class ServiceConfiguration {

    @Bean
    public AuthzDecisionMetricsFactory authzDecisionMetricsFactory(Node node) {
        return new AuthzDecisionMetricsFactory(node);
    }

    @Bean
    public DefaultAuthzReporterService defaultAuthzReporterService(ReporterService reporterService) {
        return new DefaultAuthzReporterService(reporterService);
    }

    /**
     * Spring resolves the two beans above as parameters here, so they are created before the
     * registry and shared by every engine it holds.
     */
    @Bean
    public AuthzEngineRegistry authzEngineRegistry(
        Vertx vertx,
        DefaultAuthzReporterService defaultAuthzReporterService,
        AuthzDecisionMetricsFactory authzDecisionMetricsFactory
    ) {
        return new AuthzEngineRegistry(vertx, defaultAuthzReporterService, authzDecisionMetricsFactory);
    }
}
