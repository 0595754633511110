/*
 * Converts a SearchResult to and from the JSON shape {results, page.next_token,
 * evaluationDurationNs}. toJson writes action refs as a bare name and typed refs as type, id and
 * non-empty properties. fromJson reverses this, treating an entry as an action only when it has a
 * name and no type or id.
 */
package com.mineza.service.authzpdp.eventbus;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchResultCodec {

    private SearchResultCodec() {}

    public static JsonObject toJson(SearchResult r) {
        JsonArray arr = new JsonArray();
        for (SearchResult.EntityRef e : r.results()) {
            JsonObject o = new JsonObject();
            // Writing only "name" here means that fromJson sees a name with no type or id and
            // rebuilds an action ref.
            if (e.isAction()) {
                o.put("name", e.name());
            } else {
                o.put("type", e.type()).put("id", e.id());
                // Empty properties are left out; on the way back, the missing key becomes an empty
                // map.
                if (e.properties() != null && !e.properties().isEmpty()) {
                    o.put("properties", new JsonObject(e.properties()));
                }
            }
            arr.add(o);
        }
        JsonObject page = new JsonObject();
        // "page" is always written, but it is empty on the last page; fromJson reads the missing
        // next_token as null.
        if (r.nextPageToken() != null) page.put("next_token", r.nextPageToken());

        return new JsonObject()
            .put("results", arr)
            .put("page", page)
            .put("evaluationDurationNs", r.evaluationDurationNs());
    }

    public static SearchResult fromJson(JsonObject json) {
        // A null body gives an empty result with no token and zero duration instead of failing.
        if (json == null) return new SearchResult(List.of(), null, 0L);

        JsonArray arr = json.getJsonArray("results", new JsonArray());
        List<SearchResult.EntityRef> results = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JsonObject e = arr.getJsonObject(i);
            if (e == null) continue;
            String name = e.getString("name");
            // A name together with a type or id is read as a typed entity and the name is dropped,
            // e.g. {"name":"x","type":"Group"} gives a typed ref with type Group and id null.
            if (name != null && e.getString("type") == null && e.getString("id") == null) {
                results.add(SearchResult.EntityRef.ofAction(name));
            } else {
                results.add(SearchResult.EntityRef.ofTyped(
                    e.getString("type"),
                    e.getString("id"),
                    readMap(e.getJsonObject("properties"))
                ));
            }
        }

        String nextToken = json.getJsonObject("page", new JsonObject()).getString("next_token");

        return new SearchResult(results, nextToken, json.getLong("evaluationDurationNs", 0L));
    }

    private static Map<String, Object> readMap(JsonObject obj) {
        if (obj == null) return Map.of();
        Map<String, Object> map = new HashMap<>(obj.size());
        // Copies the top-level entries into a new mutable map.
        obj.forEach(e -> map.put(e.getKey(), e.getValue()));
        return map;
    }
}
