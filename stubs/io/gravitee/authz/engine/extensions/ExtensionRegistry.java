/*
 * Stand-in for the policy engine's extension registry (io.gravitee.authz.engine is served by no registry).
 * cedar-java's decimal and ip types check and carry the values.
 */
package io.gravitee.authz.engine.extensions;

import com.cedarpolicy.value.Decimal;
import com.cedarpolicy.value.IpAddress;
import com.cedarpolicy.value.Value;

import java.util.Map;
import java.util.function.Function;

/** The extension types an authorizer can take, by function name. */
public final class ExtensionRegistry {

    private final Map<String, Function<String, Value>> constructors;

    private ExtensionRegistry(Map<String, Function<String, Value>> constructors) {
        this.constructors = constructors;
    }

    /** The {@code decimal} and {@code ip} extensions. */
    public static ExtensionRegistry standard() {
        return new ExtensionRegistry(Map.of("decimal", Decimal::new, "ip", IpAddress::new));
    }

    /** The value {@code fn(arg)}; an unknown function or an argument it refuses throws {@link IllegalArgumentException}. */
    public Value value(String fn, Object arg) {
        Function<String, Value> constructor = constructors.get(fn);
        if (constructor == null) {
            throw new IllegalArgumentException("Unknown extension function '" + fn + "'");
        }
        return constructor.apply(String.valueOf(arg));
    }
}
