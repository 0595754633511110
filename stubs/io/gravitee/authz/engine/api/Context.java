/* Stand-in for the policy engine's request context (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.value.Value;

import java.util.Map;

public record Context(Map<String, Value> values) {

    private static final Context EMPTY = new Context(Map.of());

    public static Context empty() {
        return EMPTY;
    }

    public static Context fromValues(Map<String, Value> values) {
        return new Context(Map.copyOf(values));
    }
}
