package com.mineza.service.authzpdp.eventbus;

import com.mineza.service.authzpdp.engine.AuthzPdpEngine;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.function.Consumer;

/**
 * Applies staged documents to one engine and commits them, on {@code .sync.commit}.
 *
 * <p>Body (every section optional):
 * <pre>
 * {
 *   "policies": [{"id", "name", "text", "revision"}], "removedPolicies": [id],
 *   "entities": [{"uid", "attributes", "parents"}], "removedEntities": [uid],
 *   "schemas":  [{"id", "text"}], "removedSchemas": [id]
 * }
 * </pre>
 * Removals are applied before additions, then the engine commits once and the reply is
 * {@code {"generation": n}}.
 */
public class AuthzPdpSyncBusConsumer extends AbstractAuthzPdpBusConsumer {

    public AuthzPdpSyncBusConsumer(Vertx vertx, AuthzPdpEngine engine, String environmentId, String targetPdpId) {
        super(
            vertx,
            EventBusAddresses.syncCommit(EventBusAddresses.runtimeKey(environmentId, targetPdpId)),
            "Sync",
            engine,
            environmentId,
            targetPdpId
        );
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JsonObject handle(JsonObject body) {
        forEachString(body, "removedPolicies", engine::removePolicy);
        forEachString(body, "removedEntities", engine::removeEntity);
        forEachString(body, "removedSchemas", engine::removeSchema);
        forEachObject(body, "policies", policy -> engine.addOrUpdatePolicy(
            policy.getString("id"),
            policy.getString("name"),
            policy.getString("text"),
            policy.getString("revision")
        ));
        forEachObject(body, "entities", entity -> engine.addOrUpdateEntity(
            entity.getString("uid"),
            SearchRequestCodec.readMap(entity.getJsonObject("attributes")),
            entity.getJsonArray("parents", new JsonArray()).getList()
        ));
        forEachObject(body, "schemas", schema -> engine.addOrUpdateSchema(schema.getString("id"), schema.getString("text")));
        return new JsonObject().put("generation", engine.commit());
    }

    private static void forEachString(JsonObject body, String section, Consumer<String> action) {
        JsonArray items = body.getJsonArray(section, new JsonArray());
        for (int i = 0; i < items.size(); i++) {
            action.accept(items.getString(i));
        }
    }

    private static void forEachObject(JsonObject body, String section, Consumer<JsonObject> action) {
        JsonArray items = body.getJsonArray(section, new JsonArray());
        for (int i = 0; i < items.size(); i++) {
            action.accept(items.getJsonObject(i));
        }
    }
}
