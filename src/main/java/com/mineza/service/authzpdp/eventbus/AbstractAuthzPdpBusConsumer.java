package com.mineza.service.authzpdp.eventbus;

import com.mineza.service.authzpdp.engine.AuthzPdpEngine;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * One engine's consumer on one event bus address. Subclasses turn a request body into the reply body.
 */
public abstract class AbstractAuthzPdpBusConsumer {

    private static final Logger log = NodeLoggerFactory.getLogger(AbstractAuthzPdpBusConsumer.class);

    /**
     * The same failure codes PdpService replies with.
     */
    static final int FAILURE_BAD_REQUEST = 400;
    static final int FAILURE_INTERNAL_ERROR = 500;

    private final Vertx vertx;
    private final String address;
    private final String requestName;
    protected final AuthzPdpEngine engine;
    protected final String environmentId;
    protected final String targetPdpId;
    private MessageConsumer<JsonObject> consumer;

    protected AbstractAuthzPdpBusConsumer(
        Vertx vertx,
        String address,
        String requestName,
        AuthzPdpEngine engine,
        String environmentId,
        String targetPdpId
    ) {
        this.vertx = Objects.requireNonNull(vertx, "vertx");
        this.address = address;
        this.requestName = requestName;
        this.engine = Objects.requireNonNull(engine, "engine");
        this.environmentId = environmentId;
        this.targetPdpId = targetPdpId;
    }

    /** Builds the reply to a request; an IllegalArgumentException marks a bad request. */
    protected abstract JsonObject handle(JsonObject body);

    public void start() {
        consumer = vertx.eventBus().consumer(address, this::onMessage);
        log.debug("{} consumer listening on '{}'", requestName, address);
    }

    /**
     * Copes with a consumer that never started, since EngineEntry stops all three after a failed start.
     */
    public void stop() {
        if (consumer != null) {
            consumer.unregister();
            consumer = null;
        }
    }

    void onMessage(Message<JsonObject> message) {
        JsonObject body = message.body();
        if (body == null) {
            message.fail(FAILURE_BAD_REQUEST, requestName + " request body is required");
            return;
        }
        try {
            message.reply(handle(body));
        } catch (IllegalArgumentException e) {
            message.fail(FAILURE_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            log.error("Failed to process {} request on '{}'", requestName, address, e);
            message.fail(FAILURE_INTERNAL_ERROR, e.getMessage());
        }
    }
}
