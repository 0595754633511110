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
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Conversion from untyped Java representations (request context maps and entity
 * attribute maps) to the engine's typed {@link Value} model.
 *
 * <p>All converters are lenient: unconvertible values are dropped with a warning
 * rather than rejecting the whole input.
 */
final class ValueConverter {

  private static final Logger log = NodeLoggerFactory.getLogger(ValueConverter.class);

  // Identifiers are ASCII on purpose, so this check never needs to agree with Java's
  // Unicode-aware letter classes.
  private static final Pattern ENTITY_UID =
      Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(?:::[A-Za-z_][A-Za-z0-9_]*)*::\"(?:[^\"\\\\]|\\\\.)*\"$");

  private ValueConverter() {}

  /**
   * Builds an evaluation {@link Context} from a raw value map.
   *
   * @param raw raw attribute map; null and empty maps yield {@link Context#empty()}
   * @return the typed evaluation context
   */
  static Context buildContext(final Map<String, Object> raw) {
    if (raw == null || raw.isEmpty()) {
      return Context.empty();
    }
    final Map<String, Value> values = new HashMap<>();
    for (final var entry : raw.entrySet()) {
      final Value v = toValue(entry.getValue());
      if (v != null) {
        // Values that do not convert leave their key absent from the context, rather than mapping
        // it to null.
        values.put(entry.getKey(), v);
      }
    }
    return Context.fromValues(values);
  }

  /**
   * Converts an entity's raw attribute map into typed values.
   * Null and empty input maps yield an empty attribute map; unconvertible values
   * are dropped leniently by {@link #toValue(Object)}.
   *
   * @param raw raw attribute map; may be null or empty
   * @return the typed attribute map
   */
  static Map<String, Value> attributesToValues(final Map<String, Object> raw) {
    if (raw == null || raw.isEmpty()) {
      return Collections.emptyMap();
    }
    final Map<String, Value> result = new HashMap<>();
    for (final var entry : raw.entrySet()) {
      final Value v = toValue(entry.getValue());
      if (v != null) {
        result.put(entry.getKey(), v);
      }
    }
    return result;
  }

  /**
   * Parses entity parent UIDs, dropping unparseable ones with a warning so a
   * single bad ID does not fail the entity.
   *
   * @param parents entity UIDs in {@code [Namespace::]Type::"id"} form; may be null
   * @return the parsed parent set
   */
  static Set<EntityUID> parseParents(final List<String> parents) {
    // A null or empty list yields an empty set, so an entity with no parents needs no special
    // case.
    if (parents == null || parents.isEmpty()) {
      return Collections.emptySet();
    }
    final Set<EntityUID> result = new HashSet<>();
    for (final String uid : parents) {
      try {
        result.add(EntityUID.parse(uid));
      } catch (final RuntimeException e) {
        log.warn("Skipping unparseable parent UID '{}': {}", uid, e.getMessage());
      }
    }
    return result;
  }

  /**
   * Converts an untyped Java value (boxed primitive, String, List or Map) to the
   * engine's typed {@link Value}. Returns null for unknown types so callers can
   * skip gracefully.
   *
   * @param obj untyped value; may be null
   * @return the typed value, or null when the input is null or unconvertible
   */
  static Value toValue(final Object obj) {
    if (obj == null) {
      return null;
    }
    if (obj instanceof final Boolean b) {
      return Value.ofBool(b);
    }
    // Every integral type, including Short and Byte, widens to a long; only BigInteger can fall
    // outside that range.
    if (obj instanceof final Long l) {
      return Value.ofLong(l);
    }
    if (obj instanceof final Integer i) {
      return Value.ofLong(i.longValue());
    }
    if (obj instanceof Short || obj instanceof Byte) {
      return Value.ofLong(((Number) obj).longValue());
    }
    if (obj instanceof final BigInteger bi) {
      return bigIntegerToValue(bi);
    }
    if (obj instanceof Double || obj instanceof Float) {
      // Floating point numbers map to the decimal extension, which carries a string repr.
      final double d = ((Number) obj).doubleValue();
      // NaN and the infinities have no BigDecimal form; BigDecimal.valueOf would throw on them, so
      // they are dropped instead.
      if (!Double.isFinite(d)) {
        // Non-finite values have no decimal form.
        log.warn("Dropping non-finite floating point attribute value: {}", d);
        return null;
      }
      return new Value.ExtensionValue("decimal", decimalString((Number) obj));
    }
    // BigDecimal keeps full fractional precision.
    if (obj instanceof final BigDecimal bd) {
      return new Value.ExtensionValue("decimal", bd.toPlainString());
    }
    if (obj instanceof final String s) {
      return stringToValue(s);
    }
    if (obj instanceof final Map<?, ?> m) {
      // Single-key escapes for entity references and extension values; anything else,
      // or an escape whose payload does not convert, becomes a record.
      if (m.size() == 1 && m.containsKey("__entity")) {
        final Value ref = tryEntityRef(m.get("__entity"));
        if (ref != null) {
          return ref;
        }
      }
      if (m.size() == 1 && m.containsKey("__extn")) {
        final Value extn = tryExtensionValue(m.get("__extn"));
        if (extn != null) {
          return extn;
        }
      }
      final Map<String, Value> record = new HashMap<>();
      for (final var e : m.entrySet()) {
        // Entries with non-String keys are dropped without a warning.
        if (e.getKey() instanceof final String k) {
          final Value v = toValue(e.getValue());
          if (v != null) {
            record.put(k, v);
          }
        }
      }
      return Value.ofRecord(record);
    }
    if (obj instanceof final List<?> list) {
      // Lists become sets, so duplicates collapse and order is lost. For example, [1, 1, 2]
      // becomes {1, 2}.
      final Set<Value> set = new HashSet<>();
      for (final Object item : list) {
        final Value v = toValue(item);
        if (v != null) {
          set.add(v);
        } else {
          // Null elements are dropped silently; only non-null unconvertible elements are logged.
          if (item != null) {
            log.warn("Dropping unconvertible set element of type {}",
                item.getClass().getName());
          }
        }
      }
      return Value.ofSet(set);
    }
    log.warn("Dropping unconvertible attribute value of type {}", obj.getClass().getName());
    return null;
  }

  /** BigIntegers within long range become longs; wider ones map to a decimal extension. */
  private static Value bigIntegerToValue(final BigInteger bi) {
    try {
      // For example, 2^63 does not fit in a long and becomes the decimal "9223372036854775808".
      return Value.ofLong(bi.longValueExact());
    } catch (final ArithmeticException overflow) {
      log.warn("BigInteger {} exceeds long range; mapping to decimal extension", bi);
      return new Value.ExtensionValue("decimal", bi.toString());
    }
  }

  /** Plain decimal string of the number, without exponent notation. */
  private static String decimalString(final Number n) {
    // valueOf goes through Double.toString, then toPlainString removes the exponent. For example,
    // 1e20 becomes "100000000000000000000", and 0.1f widens to "0.10000000149011612".
    return BigDecimal.valueOf(n.doubleValue()).toPlainString();
  }

  /** Parses uid-shaped strings to entity refs; plain strings otherwise. */
  private static Value stringToValue(final String s) {
    // Only strings of the exact UID shape, such as Ns::User::"alice" or User::"a\"b", are tried as
    // entity references. A shaped string that still fails to parse stays a plain string.
    if (ENTITY_UID.matcher(s).matches()) {
      try {
        return Value.ofEntityUID(EntityUID.parse(s));
      } catch (final RuntimeException e) {
        log.debug("String looks like entity UID but failed to parse: {}", e.getMessage());
      }
    }
    return Value.ofString(s);
  }

  private static Value tryEntityRef(final Object payload) {
    if (payload instanceof final Map<?, ?> ref) {
      final Object t = ref.get("type");
      final Object i = ref.get("id");
      if (t instanceof final String type && i instanceof final String id
          && !type.isBlank() && !id.isBlank()) {
        // The reference is built directly from type and id, without going through the UID-string
        // pattern or parse.
        return Value.ofEntityUID(new EntityUID(type, id));
      }
    }
    return null;
  }

  private static Value tryExtensionValue(final Object payload) {
    if (payload instanceof final Map<?, ?> extn) {
      final Object fn = extn.get("fn");
      final Object arg = extn.get("arg");
      if (fn instanceof final String fnName && !fnName.isBlank() && arg != null) {
        // The argument is passed through as given, not converted by toValue.
        return new Value.ExtensionValue(fnName, arg);
      }
    }
    return null;
  }

}
