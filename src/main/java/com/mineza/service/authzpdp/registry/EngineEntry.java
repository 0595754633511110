/*
 * Bundles one AuthzPdpEngine with the sync, eval and search bus consumers for a single environment
 * and target PDP pair, all sharing that engine. The registry builds an entry, calls start once,
 * and later calls stop when the entry is evicted. start brings the consumers up in sync, eval,
 * search order and tears everything down if any of them fails. stop runs in reverse and keeps
 * going past individual failures.
 */
package com.mineza.service.authzpdp.registry;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetricsFactory;
import com.mineza.service.authzpdp.decision.DefaultAuthzReporterService;
import com.mineza.service.authzpdp.engine.AuthzPdpEngine;
import com.mineza.service.authzpdp.eventbus.AuthzPdpEvalBusConsumer;
import com.mineza.service.authzpdp.eventbus.AuthzPdpSearchBusConsumer;
import com.mineza.service.authzpdp.eventbus.AuthzPdpSyncBusConsumer;
import com.mineza.service.authzpdp.eventbus.EventBusAddresses;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.Vertx;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Per-runtime record holding one engine + its three bus consumers.
 *
 * <p>Owned by {@link AuthzEngineRegistry}; {@link #start()} starts the three bus consumers and
 * {@link #stop()} stops them in reverse order.
 */
public final class EngineEntry {

    private static final Logger log = NodeLoggerFactory.getLogger(EngineEntry.class);

    private final String environmentId;
    private final String targetPdpId;
    private final String runtimeKey;
    private final AuthzPdpEngine engine;
    private final AuthzPdpSyncBusConsumer syncConsumer;
    private final AuthzPdpEvalBusConsumer evalConsumer;
    private final AuthzPdpSearchBusConsumer searchConsumer;

    EngineEntry(
        Vertx vertx,
        String environmentId,
        String targetPdpId,
        DefaultAuthzReporterService reporterService,
        AuthzDecisionMetricsFactory metricsFactory
    ) {
        this.environmentId = Objects.requireNonNull(environmentId, "environmentId");
        this.targetPdpId = Objects.requireNonNull(targetPdpId, "targetPdpId");
        // Built with the same EventBusAddresses.runtimeKey call the registry uses as its map key,
        // so log messages name the registry key.
        this.runtimeKey = EventBusAddresses.runtimeKey(environmentId, targetPdpId);

        // This single engine is passed to all three consumers, so they all act on the same
        // instance.
        this.engine = new AuthzPdpEngine();
        this.syncConsumer = new AuthzPdpSyncBusConsumer(vertx, engine, environmentId, targetPdpId);
        this.evalConsumer = new AuthzPdpEvalBusConsumer(
            vertx,
            engine,
            environmentId,
            targetPdpId,
            reporterService,
            metricsFactory
        );
        this.searchConsumer = new AuthzPdpSearchBusConsumer(
            vertx,
            engine,
            environmentId,
            targetPdpId,
            reporterService,
            metricsFactory
        );
    }

    /**
     * The registry calls this inside computeIfAbsent, so an exception thrown here leaves no entry
     * stored for the key.
     */
    void start() {
        try {
            syncConsumer.start();
            evalConsumer.start();
            searchConsumer.start();
        } catch (Exception e) {
            // Best-effort cleanup on partial start.
            stop();
            // stop() has already run on every consumer, including any that never started; each of
            // its stop calls is guarded, so only this wrapped exception reaches the caller.
            throw new IllegalStateException("Failed to start engine consumers for runtime key '" + runtimeKey + "'", e);
        }
    }

    /**
     * Each consumer is stopped in its own try block, so a failure in one still lets the others
     * stop. Only the exception message is logged, not the stack trace.
     */
    void stop() {
        // Reverse order: search, eval, sync.
        try {
            searchConsumer.stop();
        } catch (Exception e) {
            log.warn("Failed to stop search consumer for runtime key '{}': {}", runtimeKey, e.getMessage());
        }
        try {
            evalConsumer.stop();
        } catch (Exception e) {
            log.warn("Failed to stop eval consumer for runtime key '{}': {}", runtimeKey, e.getMessage());
        }
        try {
            syncConsumer.stop();
        } catch (Exception e) {
            log.warn("Failed to stop sync consumer for runtime key '{}': {}", runtimeKey, e.getMessage());
        }
    }

    public String environmentId() {
        return environmentId;
    }

    public String targetPdpId() {
        return targetPdpId;
    }

    public String runtimeKey() {
        return runtimeKey;
    }

    public AuthzPdpEngine engine() {
        return engine;
    }
}
