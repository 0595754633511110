/* Stand-in for the policy engine's entity store (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.entity;

import java.util.List;

/** An immutable store of entities, in the order they were given. */
public final class Entities {

    private static final Entities EMPTY = new Entities(List.of());

    private final List<Entity> entities;

    private Entities(List<Entity> entities) {
        this.entities = entities;
    }

    public static Entities empty() {
        return EMPTY;
    }

    public static Entities create(List<Entity> entities) {
        return new Entities(List.copyOf(entities));
    }

    public int size() {
        return entities.size();
    }

    public List<Entity> all() {
        return entities;
    }
}
