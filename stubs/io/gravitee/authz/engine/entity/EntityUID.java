/*
 * Stand-in for the policy engine's entity UID (io.gravitee.authz.engine is served by no registry).
 * cedar-java checks the type name, parses the printed form and writes it back.
 */
package io.gravitee.authz.engine.entity;

import com.cedarpolicy.value.EntityTypeName;

import java.util.Objects;

/** An entity's identity: a (possibly namespaced) type name and an id, equal by both. */
public record EntityUID(Type type, Id id) {

    public record Type(String name) {}

    public record Id(String value) {}

    /** Refuses a blank or malformed type name with an {@link IllegalArgumentException}. */
    public EntityUID {
        if (type == null || type.name() == null || EntityTypeName.parse(type.name()).isEmpty()) {
            throw new IllegalArgumentException("Invalid entity type '" + (type == null ? null : type.name()) + "'");
        }
        if (id == null || id.value() == null) {
            throw new IllegalArgumentException("Entity id of type '" + type.name() + "' is required");
        }
    }

    public EntityUID(String type, String id) {
        this(new Type(type), new Id(id));
    }

    /** Parses {@code [Ns::]Type::"id"}; a malformed text throws {@link IllegalArgumentException}. */
    public static EntityUID parse(String text) {
        Objects.requireNonNull(text, "entity UID text");
        com.cedarpolicy.value.EntityUID parsed = com.cedarpolicy.value.EntityUID.parse(text)
            .orElseThrow(() -> new IllegalArgumentException("Malformed entity UID '" + text + "'"));
        return new EntityUID(parsed.getType().toString(), parsed.getId().toString());
    }

    /** The parseable form, {@code [Ns::]Type::"id"} with the id escaped. */
    @Override
    public String toString() {
        return EntityTypeName.parse(type.name()).orElseThrow().of(id.value()).toString();
    }
}
