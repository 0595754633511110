package com.mineza.service.authzpdp.service;

import com.mineza.service.authzpdp.registry.AuthzEngineRegistry;
import com.mineza.service.authzpdp.registry.EngineEntry;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;

/**
 * Node service that provisions / evicts per-(env, targetPdpId) GAPL Authz PDP engines on
 * commands received over the event bus, and bootstraps the default engine on start.
 */
@Import(ServiceConfiguration.class)
public class PdpService extends AbstractService<PdpService> {

    private static final Logger log = NodeLoggerFactory.getLogger(PdpService.class);

    /**
     * These numbers are the failure codes the requester receives with the event bus reply.
     */
    static final int FAILURE_BAD_REQUEST = 400;
    static final int FAILURE_INTERNAL_ERROR = 500;
    static final String OP_PROVISION = "provision";
    static final String OP_EVICT = "evict";

    /**
     * Identifier of the bootstrap PDP engine.
     *
     * <p>{@code default} acts both as the environment id and as the target PDP id of the
     * bootstrap engine ({@code default:default}), which is provisioned on node start.
     */
    public static final String DEFAULT_ENV = "default";

    private final Vertx vertx;
    private final AuthzEngineRegistry registry;
    private MessageConsumer<JsonObject> consumer;

    @Autowired
    public PdpService(Vertx vertx, AuthzEngineRegistry registry) {
        this.vertx = Objects.requireNonNull(vertx, "vertx");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    protected String name() {
        return "GAPL Authz PDP - node service";
    }

    /** Provisions, or returns the existing, GAPL Authz PDP engine for {@code (environmentId, targetPdpId)}. */
    public EngineEntry provision(String environmentId, String targetPdpId) {
        EngineEntry entry = registry.getOrCreate(environmentId, targetPdpId);
        log.debug("Authz PDP engine for runtime key '{}' provisioned", entry.runtimeKey());
        return entry;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // The consumer handle is kept so doStop() can unregister it. It is registered before the
        // default engine is provisioned.
        consumer = vertx.eventBus().consumer("service:authz-pdp:provision", this::onMessage);
        log.info("{} listening on '{}'", name(), "service:authz-pdp:provision");

        // Prepare the embedded default engine so a `default:default` PDP-ID is usable out of the box.
        provisionDefaultEngine();
    }

    private void provisionDefaultEngine() {
        EngineEntry entry = registry.getOrCreate(DEFAULT_ENV, DEFAULT_ENV);
        // Only the bootstrap engine is committed here. provision() hands back the entry without
        // calling commit().
        entry.engine().commit();
        log.info("Default Authz PDP engine provisioned and committed (runtime key '{}')", entry.runtimeKey());
    }

    @Override
    protected void doStop() throws Exception {
        // doStop() may run when doStart() never set the consumer. Nulling it afterwards stops a
        // second stop from unregistering twice.
        if (consumer != null) {
            consumer.unregister();
            consumer = null;
        }
        // Drain all engines on node shutdown.
        registry.scopes().forEach(registry::evict);
        super.doStop();
    }

    /**
     * Checks run in a fixed order, and each failure replies 400 and returns before the registry is
     * touched. An unknown op with a missing environmentId gets the environmentId error, not the
     * unknown-op error.
     */
    void onMessage(Message<JsonObject> message) {
        var body = message.body();
        if (body == null) {
            message.fail(FAILURE_BAD_REQUEST, "Provision command body is required");
            return;
        }
        String op = body.getString("op");
        if (op == null || op.isBlank()) {
            message.fail(FAILURE_BAD_REQUEST, "Provision command must carry an 'op'");
            return;
        }

        String environmentId = body.getString("environmentId");
        if (environmentId == null || environmentId.isBlank()) {
            message.fail(FAILURE_BAD_REQUEST, "Provision command requires 'environmentId'");
            return;
        }
        String targetPdpId = body.getString("targetPdpId");
        if (targetPdpId == null || targetPdpId.isBlank()) {
            message.fail(FAILURE_BAD_REQUEST, "Provision command requires 'targetPdpId'");
            return;
        }

        try {
            switch (op) {
                case OP_PROVISION -> {
                    if (isDefault(environmentId, targetPdpId)) {
                        // The bootstrap engine is already up from doStart(); still reply so the
                        // caller's request resolves.
                        log.debug("Ignoring provision of '{}:{}' - the bootstrap engine already serves that address",
                            environmentId, targetPdpId);
                    } else {
                        provision(environmentId, targetPdpId);
                    }
                    // The reply names only the targetPdpId, not the environment. It is sent
                    // whether or not an engine was created.
                    message.reply(new JsonObject().put("provisioned", targetPdpId));
                }
                case OP_EVICT -> {
                    // Both ids must be "default". The reply has the same shape as a real eviction,
                    // so the caller cannot tell the difference.
                    if (isDefault(environmentId, targetPdpId)) {
                        // Do not tear down the bootstrap engine on the fly.
                        message.reply(new JsonObject().put("evicted", targetPdpId));
                    } else {
                        registry.evict(environmentId, targetPdpId);
                        message.reply(new JsonObject().put("evicted", targetPdpId));
                    }
                }
                default -> message.fail(FAILURE_BAD_REQUEST, "Unknown provision op '" + op + "'");
            }
        } catch (Exception e) {
            log.error("Failed to process provision command '{}' for env '{}', pdp '{}'", op, environmentId, targetPdpId, e);
            message.fail(FAILURE_INTERNAL_ERROR, "Provision operation failed: " + e.getMessage());
        }
    }

    private static boolean isDefault(String environmentId, String targetPdpId) {
        return DEFAULT_ENV.equals(environmentId) && DEFAULT_ENV.equals(targetPdpId);
    }
}
