package com.mineza.service.authzpdp.eventbus;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON ↔ {@link SearchRequest} codec.
 *
 * <p>Wire schema (v2):
 * <pre>
 * {
 *   "version": 2,
 *   "searchType": "SUBJECT" | "RESOURCE" | "ACTION",
 *   "subject":  {"type": "Group", "id": "...", "properties": {...}},
 *   "action":   {"name": "{token}:action/api.consume", "properties": {...}},
 *   "resource": {"type": "{token}:application", "id": "...", "properties": {...}},
 *   "context":  {"network": "INTERNAL", ...},
 *   "page":     {"size": 100, "next_token": "..."}
 * }
 * </pre>
 *
 * <p>The codec rejects envelopes with {@code version != CURRENT_WIRE_VERSION}.
 */
public final class SearchRequestCodec {

    /**
     * Only wire version 2 is accepted; other versions are rejected by
     * {@link #isSupportedWireVersion(int)}.
     */
    public static final int CURRENT_WIRE_VERSION = 2;

    /** Default page size when caller doesn't set {@code page.size}. */
    static final int DEFAULT_PAGE_SIZE = 100;

    private SearchRequestCodec() {}

    public static boolean isSupportedWireVersion(int version) {
        return version == CURRENT_WIRE_VERSION;
    }

    public static SearchRequest fromJson(JsonObject json) {
        if (json == null) {
            throw new IllegalArgumentException("Search request body is required");
        }
        // A missing "version" counts as the current version. Only an explicit version other than 2
        // is rejected, so a body with no version decodes as v2.
        Integer requestedVersion = json.getInteger("version");
        int version = requestedVersion != null ? requestedVersion : CURRENT_WIRE_VERSION;
        if (!isSupportedWireVersion(version)) {
            throw new IllegalArgumentException("Unsupported wire version: " + version);
        }

        // The blank check runs before valueOf, so an empty value reports "searchType required"
        // rather than an unknown type. Case matters: "subject" is rejected.
        String typeStr = json.getString("searchType");
        if (typeStr == null || typeStr.isBlank()) {
            throw new IllegalArgumentException("searchType required");
        }
        SearchRequest.SearchType type;
        try {
            type = SearchRequest.SearchType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown searchType: " + typeStr);
        }

        // Absent sections default to empty objects, so the reads below give null instead of
        // throwing. No section is required for any search type.
        JsonObject subj = json.getJsonObject("subject", new JsonObject());
        JsonObject act  = json.getJsonObject("action", new JsonObject());
        JsonObject res  = json.getJsonObject("resource", new JsonObject());
        JsonObject ctx  = json.getJsonObject("context", new JsonObject());
        JsonObject page = json.getJsonObject("page", new JsonObject());

        // page.size falls back to 100 only when the key is absent. Zero or negative sizes pass
        // through unchanged. Null property maps are turned into empty maps by the record
        // constructor.
        return new SearchRequest(
            version,
            type,
            subj.getString("type"),
            subj.getString("id"),
            readMap(subj.getJsonObject("properties")),
            act.getString("name"),
            readMap(act.getJsonObject("properties")),
            res.getString("type"),
            res.getString("id"),
            readMap(res.getJsonObject("properties")),
            readMap(ctx),
            page.getInteger("size", DEFAULT_PAGE_SIZE),
            page.getString("next_token")
        );
    }

    /**
     * Null fields and empty property maps are omitted, and the decoder reads both back as null or
     * empty. searchType must be non-null, because name() is called on it.
     */
    public static JsonObject toJson(SearchRequest req) {
        JsonObject subj = new JsonObject();
        if (req.subjectType() != null) subj.put("type", req.subjectType());
        if (req.subjectId() != null) subj.put("id", req.subjectId());
        if (req.subjectProperties() != null && !req.subjectProperties().isEmpty()) {
            subj.put("properties", new JsonObject(req.subjectProperties()));
        }

        JsonObject act = new JsonObject();
        if (req.actionName() != null) act.put("name", req.actionName());
        if (req.actionProperties() != null && !req.actionProperties().isEmpty()) {
            act.put("properties", new JsonObject(req.actionProperties()));
        }

        JsonObject res = new JsonObject();
        if (req.resourceType() != null) res.put("type", req.resourceType());
        if (req.resourceId() != null) res.put("id", req.resourceId());
        if (req.resourceProperties() != null && !req.resourceProperties().isEmpty()) {
            res.put("properties", new JsonObject(req.resourceProperties()));
        }

        // size is always written, even 0, so the decoder's default of 100 never replaces an
        // encoded value.
        JsonObject page = new JsonObject().put("size", req.pageSize());
        if (req.pageNextToken() != null) page.put("next_token", req.pageNextToken());

        return new JsonObject()
            .put("version", req.version())
            .put("searchType", req.searchType().name())
            .put("subject", subj)
            .put("action", act)
            .put("resource", res)
            .put("context", req.context() != null ? new JsonObject(req.context()) : new JsonObject())
            .put("page", page);
    }

    /**
     * Copies the entries into a mutable HashMap, nested objects and arrays as plain maps and lists
     * so the engine can convert them. A null object gives an empty immutable map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readMap(JsonObject obj) {
        if (obj == null) return Map.of();
        Map<String, Object> map = new HashMap<>(obj.size());
        map.putAll(obj.mapTo(Map.class));
        return map;
    }
}
