/* Stand-in for the policy engine's schema composition (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.schema;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/** Composes several schema documents into one schema. */
public final class SchemaComposition {

    static final String ENTITY_TYPE = "entity type";
    static final String ACTION = "action";

    private SchemaComposition() {}

    /**
     * The outcome of one composition.
     *
     * @param schema the composed schema, or {@code null} when there are no documents
     */
    public record Result(AuthzSchema schema, List<Conflict> conflicts, List<Ambiguity> ambiguities) {

        public boolean isClean() {
            return conflicts.isEmpty();
        }
    }

    /** One entity type or action declared differently by several documents, all of them left out. */
    public record Conflict(String kind, String key, List<String> documentIds) {}

    /** One bare name declared in several namespaces. */
    public record Ambiguity(String kind, String bareName, List<String> keys, List<String> documentIds) {}

    public static Result compose(Map<String, AuthzSchema> documents) {
        if (documents.isEmpty()) {
            return new Result(null, List.of(), List.of());
        }
        Map<String, AuthzSchema> byId = new TreeMap<>(documents);
        List<Conflict> conflicts = new ArrayList<>();
        Set<String> rejected = new TreeSet<>();
        conflicts(ENTITY_TYPE, byId, AuthzSchema::entityTypes, conflicts, rejected);
        conflicts(ACTION, byId, AuthzSchema::actions, conflicts, rejected);
        byId.keySet().removeAll(rejected);

        Map<String, JsonNode> entityTypes = new TreeMap<>();
        Map<EntityUID, ActionSchema> actions = new LinkedHashMap<>();
        for (AuthzSchema schema : byId.values()) {
            entityTypes.putAll(schema.entityTypes());
            actions.putAll(schema.actions());
        }
        List<Ambiguity> ambiguities = new ArrayList<>();
        ambiguities(ENTITY_TYPE, byId, AuthzSchema::entityTypes, type -> type.substring(type.lastIndexOf(':') + 1),
            ambiguities);
        ambiguities(ACTION, byId, AuthzSchema::actions, uid -> uid.id().value(), ambiguities);
        return new Result(new AuthzSchema(entityTypes, actions), conflicts, ambiguities);
    }

    private static <K> void conflicts(String kind, Map<String, AuthzSchema> documents,
            Function<AuthzSchema, Map<K, ?>> declarations, List<Conflict> conflicts, Set<String> rejected) {
        Map<K, Map<String, Object>> byKey = new LinkedHashMap<>();
        documents.forEach((docId, schema) -> declarations.apply(schema)
            .forEach((key, declaration) -> byKey.computeIfAbsent(key, k -> new TreeMap<>()).put(docId, declaration)));
        byKey.forEach((key, declared) -> {
            if (new HashSet<>(declared.values()).size() > 1) {
                conflicts.add(new Conflict(kind, key.toString(), List.copyOf(declared.keySet())));
                rejected.addAll(declared.keySet());
            }
        });
    }

    private static <K> void ambiguities(String kind, Map<String, AuthzSchema> documents,
            Function<AuthzSchema, Map<K, ?>> declarations, Function<K, String> bareName, List<Ambiguity> ambiguities) {
        Map<String, Map<String, Set<String>>> byBareName = new TreeMap<>();
        documents.forEach((docId, schema) -> declarations.apply(schema).keySet()
            .forEach(key -> byBareName.computeIfAbsent(bareName.apply(key), b -> new TreeMap<>())
                .computeIfAbsent(key.toString(), k -> new TreeSet<>()).add(docId)));
        byBareName.forEach((bare, keys) -> {
            if (keys.size() > 1) {
                Set<String> documentIds = new TreeSet<>();
                keys.values().forEach(documentIds::addAll);
                ambiguities.add(new Ambiguity(kind, bare, List.copyOf(keys.keySet()), List.copyOf(documentIds)));
            }
        });
    }
}
