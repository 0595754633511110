package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.api.Context;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.value.Value;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

final class ValueConverter {

    private static final Logger log = NodeLoggerFactory.getLogger(ValueConverter.class);

    private ValueConverter() {}

    /**
     * Convert arbitrary JSON request properties to the engine {@link Context}.
     *
     * <p>null / empty map produces {@link Context#empty()}. For each entry, the value is converted via
     * {@link #toValue(Object)}; if the conversion returns null the entry is dropped.
     *
     * @param raw raw JSON-decoded map (may be null or empty)
     * @return non-null {@link Context}
     */
    static Context buildContext(Map<String, Object> raw) {
        if (raw == null || raw.isEmpty()) return Context.empty();
        Map<String, Value> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Value v = toValue(entry.getValue());
            if (v != null) {
                values.put(entry.getKey(), v);
            }
        }
        return Context.fromValues(values);
    }

    /**
     * Convert raw entity attributes map to a {@link Value} map.
     *
     * <p>null / empty input produces {@link Collections#emptyMap()}. Each entry value is converted
     * via {@link #toValue(Object)}; entries whose value maps to null are skipped entirely.
     *
     * @param raw raw entity attribute map (may be null or empty)
     * @return non-null map of converted {@link Value} attributes
     */
    static Map<String, Value> attributesToValues(Map<String, Object> raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, Value> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Value v = toValue(entry.getValue());
            if (v != null) {
                result.put(entry.getKey(), v);
            }
        }
        return result;
    }

    /**
     * Parse a list of Cedar-syntax entity UID strings into a set of {@link EntityUID}.
     *
     * <p>null / empty input produces {@link Collections#emptySet()}. Individual strings that fail
     * {@link EntityUID#parse(String)} are skipped with a WARN log; the valid UIDs are still returned.
     *
     * @param raw list of Cedar-syntax UID strings like {@code "User::\"alice\""} (may be null or empty)
     * @return non-null set of parsed {@link EntityUID} values
     */
    static Set<EntityUID> parseParents(List<String> raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptySet();
        Set<EntityUID> result = new HashSet<>();
        for (String uid : raw) {
            try {
                result.add(EntityUID.parse(uid));
            } catch (RuntimeException ex) {
                log.warn("Skipping unparseable parent UID '{}': {}", uid, ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Convert a single JSON-decoded attribute value to a {@link Value}. Unsupported / unknown
     * types log a WARN and return null — the caller drops the entry.
     *
     * <p>Conversion rules:
     * <ul>
     *   <li>null → null (caller skips)</li>
     *   <li>{@link Boolean} → {@link Value.BoolValue}</li>
     *   <li>{@link Long} / {@link Integer} / {@link Short} / {@link Byte} → {@link Value.LongValue}</li>
     *   <li>{@link BigInteger} → long if within range, else Decimal ExtensionValue (WARN)</li>
     *   <li>{@link Double} / {@link Float} → Decimal ExtensionValue (plain decimal string); NaN /
     *       ±Infinity → WARN + null</li>
     *   <li>{@link BigDecimal} → Decimal ExtensionValue (plain decimal string)</li>
     *   <li>{@link String} → {@link Value.StringValue}</li>
     *   <li>{@link List} → {@link Value.SetValue} (recursive; unconvertible elements dropped)</li>
     *   <li>{@link Map} with only {@code {"__entity": {...}}} → {@link Value.EntityUIDValue}</li>
     *   <li>{@link Map} with only {@code {"__extn": {...}}} → {@link Value.ExtensionValue}</li>
     *   <li>{@link Map} (other) → {@link Value.RecordValue} (recursive; non-String keys dropped)</li>
     *   <li>anything else → WARN + null</li>
     * </ul>
     *
     * <p>The sentinel Map branches require exactly one key, so maps with other keys alongside the
     * sentinel become RecordValues. A sentinel whose payload is malformed also falls back to a
     * RecordValue.
     *
     * @param obj JSON-decoded attribute value (may be null)
     * @return corresponding engine {@link Value}, or null when conversion fails
     */
    static Value toValue(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Boolean b) return Value.ofBool(b);
        if (obj instanceof Long l) return Value.ofLong(l);
        if (obj instanceof Integer i) return Value.ofLong(i.longValue());
        if (obj instanceof Short || obj instanceof Byte) {
            return Value.ofLong(((Number) obj).longValue());
        }
        if (obj instanceof BigInteger bi) return bigIntegerToValue(bi);
        if (obj instanceof Double || obj instanceof Float) {
            double d = ((Number) obj).doubleValue();
            if (!Double.isFinite(d)) {
                log.warn("Dropping non-finite floating point attribute value: {}", d);
                return null;
            }
            // Decimal via ExtensionValue — carried as a plain decimal string.
            return new Value.ExtensionValue("decimal", decimalString((Number) obj));
        }
        if (obj instanceof BigDecimal bd) {
            // Decimal via ExtensionValue — precision is carried as a plain decimal string.
            return new Value.ExtensionValue("decimal", bd.toPlainString());
        }
        if (obj instanceof String s) return Value.ofString(s);
        if (obj instanceof Map<?, ?> m) {
            // Exact sentinel detection via size() == 1 — ordinary maps with multiple keys
            // (or other keys alongside the sentinel) fall through to RecordValue.
            if (m.size() == 1 && m.containsKey("__entity")) {
                Value v = tryEntityRef(m.get("__entity"));
                if (v != null) return v;
            }
            if (m.size() == 1 && m.containsKey("__extn")) {
                Value v = tryExtensionValue(m.get("__extn"));
                if (v != null) return v;
            }
            Map<String, Value> record = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getKey() instanceof String k) {
                    Value v = toValue(e.getValue());
                    if (v != null) record.put(k, v);
                }
            }
            return Value.ofRecord(record);
        }
        if (obj instanceof List<?> list) {
            Set<Value> set = new HashSet<>();
            for (Object item : list) {
                Value v = toValue(item);
                if (v != null) {
                    set.add(v);
                } else if (item != null) {
                    log.warn(
                            "Dropping unconvertible set element of type {}",
                            item.getClass().getName());
                }
            }
            return Value.ofSet(set);
        }
        log.warn("Dropping unconvertible attribute value of type {}", obj.getClass().getName());
        return null;
    }

    /**
     * Convert a {@link BigInteger} to {@link Value.LongValue} when it fits in the long range,
     * otherwise fall back to a Decimal {@link Value.ExtensionValue} carrying the integer's
     * decimal string, since LongValue cannot represent it.
     */
    private static Value bigIntegerToValue(BigInteger bi) {
        try {
            return Value.ofLong(bi.longValueExact());
        } catch (ArithmeticException overflow) {
            log.warn("BigInteger {} exceeds long range; mapping to decimal extension", bi);
            return new Value.ExtensionValue("decimal", bi.toString());
        }
    }

    /**
     * Produce the plain decimal string for the Decimal extension argument. Binary floats go
     * through {@code BigDecimal.valueOf(double)}, which uses the double's shortest decimal
     * representation rather than its exact binary expansion (e.g.
     * {@code 0.100000000000000005551115123125782702118158340454101562500}).
     */
    private static String decimalString(Number n) {
        double d = n.doubleValue();
        return BigDecimal.valueOf(d).toPlainString();
    }

    /**
     * Try to convert an ExtensionValue sentinel payload {@code {"fn": "...", "arg": ...}}
     * into a {@link Value.ExtensionValue}.
     *
     * @return the converted value, or null when the payload is not a well-formed sentinel
     */
    private static Value tryExtensionValue(Object payload) {
        if (!(payload instanceof Map<?, ?> extn)) return null;
        Object fn = extn.get("fn");
        Object arg = extn.get("arg");
        if (fn instanceof String fnName && !fnName.isBlank() && arg != null) {
            return new Value.ExtensionValue(fnName, arg);
        }
        return null;
    }

    /**
     * Try to convert an EntityRef sentinel payload {@code {"type": "Ns::User", "id": "alice"}} into
     * an {@link Value.EntityUIDValue}. The {@link EntityUID} is built from (type, id) directly,
     * without going through {@code EntityUID.parse}.
     *
     * @return the converted value, or null when the payload is not a well-formed sentinel
     */
    private static Value tryEntityRef(Object payload) {
        if (!(payload instanceof Map<?, ?> ref)) return null;
        Object t = ref.get("type");
        Object i = ref.get("id");
        if (t instanceof String type && i instanceof String id && !type.isBlank() && !id.isBlank()) {
            return Value.ofEntityUID(new EntityUID(type, id));
        }
        return null;
    }
}
