/* Stand-in for the policy engine's typed values (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.value;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Map;
import java.util.Set;

/** A typed attribute or context value; values are equal by content, so they can go into sets. */
public sealed interface Value {

    record BoolValue(boolean value) implements Value {}

    record LongValue(long value) implements Value {}

    record StringValue(String value) implements Value {}

    record RecordValue(Map<String, Value> values) implements Value {}

    record SetValue(Set<Value> values) implements Value {}

    record EntityValue(EntityUID uid) implements Value {}

    /** A value of an extension type, such as {@code decimal("1.5")}: the function name and its argument. */
    record ExtensionValue(String fn, Object arg) implements Value {}

    static Value ofBool(boolean value) {
        return new BoolValue(value);
    }

    static Value ofLong(long value) {
        return new LongValue(value);
    }

    static Value ofString(String value) {
        return new StringValue(value);
    }

    static Value ofRecord(Map<String, Value> values) {
        return new RecordValue(Map.copyOf(values));
    }

    static Value ofSet(Set<Value> values) {
        return new SetValue(Set.copyOf(values));
    }

    static Value ofEntityUID(EntityUID uid) {
        return new EntityValue(uid);
    }
}
