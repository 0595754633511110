package com.mineza.service.authzpdp.eventbus;

import java.util.List;
import java.util.Map;

/**
 * Result of a {@code .search.execute} call.
 *
 * @param results             list of entity refs.
 * @param nextPageToken       opaque continuation token, or {@code null} when there is no further page.
 * @param evaluationDurationNs wall-clock duration spent on this single search call.
 */
public record SearchResult(
    List<EntityRef> results,
    String nextPageToken,
    long evaluationDurationNs
) {

    /**
     * Reference to one principal, resource, or action.
     *
     * <p>For typed entities: {@code type + id} is the wire identity, {@code properties} is the attribute map,
     * and {@code name} is null. For action results, the action is represented as a string URN
     * in {@link #name}; {@code type}/{@code id} are null and {@code properties} is empty.
     *
     * <p>Use {@link #isAction()} to discriminate.
     */
    public record EntityRef(
        String type,
        String id,
        String name,
        Map<String, Object> properties
    ) {
        /**
         * Null properties become an empty map, so encoders can call isEmpty without a null check.
         */
        public EntityRef {
            if (properties == null) properties = Map.of();
        }

        /** Convenience for the typed-entity results. */
        public static EntityRef ofTyped(String type, String id, Map<String, Object> properties) {
            return new EntityRef(type, id, null, properties);
        }

        /** Convenience for the string-action results. */
        public static EntityRef ofAction(String name) {
            return new EntityRef(null, null, name, Map.of());
        }

        /** True if this entity represents an action name. */
        public boolean isAction() {
            // Only name decides this. A ref built with both a name and a type counts as an action,
            // and its type, id and properties are not encoded.
            return name != null;
        }
    }
}
