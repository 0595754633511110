/*
 * Stand-in for the policy engine's schema parser (io.gravitee.authz.engine is served by no registry).
 * cedar-java parses and checks the text; Cedar refuses a document that names a type declared only in
 * another document.
 */
package io.gravitee.authz.engine.schema;

import com.cedarpolicy.model.schema.Schema;
import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class AuthzSchemaParser {

    private static final String ACTION_TYPE = "Action";

    private AuthzSchemaParser() {}

    /** Parses a schema in Cedar's schema syntax; a text Cedar refuses throws {@link IllegalArgumentException}. */
    public static AuthzSchema parse(String text) {
        JsonNode json;
        try {
            json = Schema.parse(Schema.JsonOrCedar.Cedar, text).toJsonFormat();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        Map<String, JsonNode> entityTypes = new TreeMap<>();
        for (Map.Entry<String, JsonNode> namespace : json.properties()) {
            for (Map.Entry<String, JsonNode> type : namespace.getValue().path("entityTypes").properties()) {
                entityTypes.put(qualify(namespace.getKey(), type.getKey()), type.getValue());
            }
        }
        Map<EntityUID, ActionSchema> actions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> namespace : json.properties()) {
            String ns = namespace.getKey();
            JsonNode declared = namespace.getValue().path("actions");
            for (Map.Entry<String, JsonNode> action : declared.properties()) {
                JsonNode appliesTo = action.getValue().path("appliesTo");
                Set<EntityUID> groups = new LinkedHashSet<>();
                for (JsonNode group : action.getValue().path("memberOf")) {
                    String id = group.path("id").asText();
                    String type = resolve(ns, group.path("type").asText(ACTION_TYPE), t -> declared.has(id));
                    groups.add(new EntityUID(type, id));
                }
                actions.put(new EntityUID(qualify(ns, ACTION_TYPE), action.getKey()), new ActionSchema(
                    types(ns, appliesTo.path("principalTypes"), entityTypes::containsKey),
                    types(ns, appliesTo.path("resourceTypes"), entityTypes::containsKey),
                    groups,
                    action.getValue()));
            }
        }
        return new AuthzSchema(entityTypes, actions);
    }

    private static Set<String> types(String ns, JsonNode names, Predicate<String> declared) {
        Set<String> types = new LinkedHashSet<>();
        names.forEach(name -> types.add(resolve(ns, name.asText(), declared)));
        return types;
    }

    /**
     * Cedar's rule for a name written inside a namespace: a qualified name stands as it is; a bare one
     * is the namespace's own when the namespace declares it, else the one outside any namespace.
     */
    private static String resolve(String ns, String name, Predicate<String> declared) {
        String qualified = qualify(ns, name);
        return !name.contains("::") && declared.test(qualified) ? qualified : name;
    }

    private static String qualify(String ns, String name) {
        return ns.isEmpty() ? name : ns + "::" + name;
    }
}
