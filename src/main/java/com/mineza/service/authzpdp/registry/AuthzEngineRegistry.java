package com.mineza.service.authzpdp.registry;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetricsFactory;
import com.mineza.service.authzpdp.decision.DefaultAuthzReporterService;
import com.mineza.service.authzpdp.eventbus.EventBusAddresses;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.Vertx;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Runtime-aware registry of authz PDP engines, keyed by {@code (env_id, target_pdp_id)}.
 *
 * <p>The registry holds + provisions per-runtime {@link EngineEntry} instances. Each entry owns a
 * {@link com.mineza.service.authzpdp.engine.AuthzPdpEngine} plus its three bus consumers.
 */
public class AuthzEngineRegistry {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzEngineRegistry.class);

    private final Vertx vertx;
    private final DefaultAuthzReporterService reporterService;
    private final AuthzDecisionMetricsFactory metricsFactory;
    /**
     * Keys are runtime key strings from EventBusAddresses.runtimeKey. Lookups by key and by id
     * pair must use the same derivation.
     */
    private final ConcurrentHashMap<String, EngineEntry> entries = new ConcurrentHashMap<>();

    public AuthzEngineRegistry(
        Vertx vertx,
        DefaultAuthzReporterService reporterService,
        AuthzDecisionMetricsFactory metricsFactory
    ) {
        this.vertx = Objects.requireNonNull(vertx, "vertx");
        this.reporterService = Objects.requireNonNull(reporterService, "reporterService");
        this.metricsFactory = Objects.requireNonNull(metricsFactory, "metricsFactory");
    }

    /**
     * Returns the existing engine entry for {@code (environmentId, targetPdpId)}, creating + starting
     * one if it does not yet exist. Idempotent.
     *
     * @throws NullPointerException if any argument is null
     */
    public EngineEntry getOrCreate(String environmentId, String targetPdpId) {
        Objects.requireNonNull(environmentId, "environmentId");
        Objects.requireNonNull(targetPdpId, "targetPdpId");
        String runtimeKey = EventBusAddresses.runtimeKey(environmentId, targetPdpId);
        // computeIfAbsent builds and starts the entry at most once per key. Concurrent callers for
        // the same key wait until start finishes. If start throws, the exception propagates and
        // nothing is stored, so the next call retries. start must not call back into this
        // registry, because a recursive update on the map is not allowed.
        return entries.computeIfAbsent(runtimeKey, key -> {
            EngineEntry created = new EngineEntry(vertx, environmentId, targetPdpId, reporterService, metricsFactory);
            created.start();
            log.info("Authz PDP engine provisioned for runtime key '{}'", key);
            return created;
        });
    }

    /**
     * Never creates an entry. Empty if the runtime was never provisioned or has been evicted.
     */
    public Optional<EngineEntry> get(String environmentId, String targetPdpId) {
        return get(EventBusAddresses.runtimeKey(environmentId, targetPdpId));
    }

    public Optional<EngineEntry> get(String runtimeKey) {
        return Optional.ofNullable(entries.get(runtimeKey));
    }

    /**
     * Removes the engine entry for {@code (environmentId, targetPdpId)} and stops its consumers.
     * No-op if no entry exists.
     */
    public void evict(String environmentId, String targetPdpId) {
        evict(EventBusAddresses.runtimeKey(environmentId, targetPdpId));
    }

    public void evict(String runtimeKey) {
        // The entry is unmapped before stopping, so a getOrCreate that runs afterwards builds a
        // fresh entry instead of returning the one being stopped. Stop failures are logged inside
        // the entry and never thrown here.
        EngineEntry removed = entries.remove(runtimeKey);
        if (removed != null) {
            removed.stop();
            log.info("Authz PDP engine evicted for runtime key '{}'", runtimeKey);
        }
    }

    /**
     * Snapshot of every active runtime key.
     */
    public Set<String> scopes() {
        // An immutable copy, so callers can iterate while entries are added or evicted. It may
        // already be stale when read.
        return Set.copyOf(entries.keySet());
    }
}
