/* Stand-in for the policy engine's entity (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.entity;

import io.gravitee.authz.engine.value.Value;

import java.util.Map;
import java.util.Set;

/** One entity: its UID, attributes, parent UIDs and tags. */
public record Entity(EntityUID uid, Map<String, Value> attrs, Set<EntityUID> parents, Map<String, Value> tags) {

    public Entity(EntityUID uid, Map<String, Value> attrs, Set<EntityUID> parents) {
        this(uid, attrs, parents, Map.of());
    }
}
