package com.mineza.service.authzpdp.engine;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Map;
import java.util.Objects;

/**
 * Turns the wire form of an action into the PDP engine's action {@link EntityUID}.
 * <p>
 * Accepted inputs:
 * <ul>
 *   <li>{@code svc} → type {@code Action}, id {@code svc}: a bare name</li>
 *   <li>{@code ns::Action::"svc"} → type {@code ns::Action}: a namespaced action</li>
 *   <li>{@code Action::"svc"} → type {@code Action}: the default namespace written out</li>
 * </ul>
 * A bare name is wrapped with {@code new EntityUID}, never {@link EntityUID#parse(String)}, so
 * characters that are not legal unquoted are kept as they are.
 */
final class ActionUid {

    /** Unqualified action entity type. */
    static final String ACTION_TYPE = "Action";

    /** Namespace separator inside a schema-qualified identifier. */
    private static final String NAMESPACE_SEPARATOR = "::";

    /** Suffix of a schema-qualified action type. */
    private static final String QUALIFIED_ACTION_SUFFIX = NAMESPACE_SEPARATOR + ACTION_TYPE;

    /** Marks the namespaced form {@code <namespace>::Action::"<name>"}. */
    private static final String NAMESPACED_ACTION_SEGMENT = QUALIFIED_ACTION_SUFFIX + NAMESPACE_SEPARATOR;

    /**
     * Checked only after the namespaced form is ruled out, so `ns::Action::"x"` never reaches this
     * prefix test.
     */
    private static final String DEFAULT_ACTION_PREFIX = ACTION_TYPE + NAMESPACE_SEPARATOR;

    /**
     * Key in the action's properties that names a declared action type; only a String value
     * counts.
     */
    static final String TYPE_PROPERTY = "type";

    private ActionUid() {}

    /**
     * Parses an action identifier into an {@link EntityUID}.
     *
     * @param action the action identifier; must not be null
     */
    static EntityUID resolve(String action) {
        Objects.requireNonNull(action, "action must not be null");
        // indexOf finds the first `::Action::`, so `a::b::Action::"x"` splits at index 4 into type
        // `a::b::Action` and id `"x"`.
        int segment = action.indexOf(NAMESPACED_ACTION_SEGMENT);
        // Greater than zero, not greater or equal, so a value starting with `::Action::` has no
        // namespace and falls through to the prefix and bare-name checks.
        if (segment > 0) {
            // `<namespace>::Action::"<name>"` → type `<namespace>::Action`.
            String type = action.substring(0, segment) + QUALIFIED_ACTION_SUFFIX;
            return qualified(type, action.substring(segment + NAMESPACED_ACTION_SEGMENT.length()), action);
        }
        // The default namespace written out as an `Action::` prefix; anything else is a bare name
        // that sits directly under `Action`.
        if (action.startsWith(DEFAULT_ACTION_PREFIX)) {
            // Example: `Action::"svc"` drops its 8-character prefix and passes `"svc"` on as the
            // id.
            return qualified(ACTION_TYPE, action.substring(DEFAULT_ACTION_PREFIX.length()), action);
        }
        // Any other value, quotes and `::` included, becomes the id unchanged.
        return new EntityUID(ACTION_TYPE, action);
    }

    /**
     * Parses an action identifier, honouring an action type the caller declared in the action's
     * {@code type} property.
     * <p>
     * The declared type is only used if it is itself an action type ({@code Action} or a
     * schema-qualified {@code ...::Action}); the id always comes from the action value.
     *
     * @param action the action identifier; must not be null
     * @param actionProperties the action's declared attributes, or {@code null}
     */
    static EntityUID resolve(String action, Map<String, Object> actionProperties) {
        String declared = declaredActionType(actionProperties);
        if (declared == null) {
            return resolve(action);
        }
        // Re-type the resolved entity rather than rebuilding it with `parse`.
        try {
            // Only the type is replaced. Example: action `svc` with declared type `ns::Action`
            // gives `ns::Action::"svc"`.
            return new EntityUID(declared, resolve(action).id().value());
        } catch (RuntimeException e) {
            // An unusable declared type falls back to resolving the value on its own.
            return resolve(action);
        }
    }

    /**
     * Returns the declared action type when its last segment is {@code Action}, otherwise
     * {@code null}.
     */
    private static String declaredActionType(Map<String, Object> actionProperties) {
        // A null map, a missing key or a non-String value all mean nothing was declared.
        if (actionProperties == null || !(actionProperties.get(TYPE_PROPERTY) instanceof String declared)) {
            return null;
        }
        // lastIndexOf isolates the final segment, so `a::b::Action` qualifies while `MyAction` and
        // `Action::Other` do not.
        int separator = declared.lastIndexOf(NAMESPACE_SEPARATOR);
        String lastSegment = separator < 0 ? declared : declared.substring(separator + NAMESPACE_SEPARATOR.length());
        return ACTION_TYPE.equals(lastSegment) ? declared : null;
    }

    /**
     * Renders an action entity as a name — the inverse of {@link #resolve}.
     * <p>
     * A schema-qualified action is rendered as the full entity. A plain {@code Action} is rendered
     * as its bare id, unless resolving that id would give a different entity, in which case the
     * full entity is rendered.
     */
    static String qualifiedName(EntityUID uid) {
        String type = uid.type().name();
        // Any type ending in `::Action` needs its namespace, so the full entity string is the only
        // form that resolves back.
        if (type.endsWith(QUALIFIED_ACTION_SUFFIX)) {
            return uid.toString();
        }
        // The bare id is only safe if it round-trips to the same entity.
        String id = uid.id().value();
        // Example: id `ns::Action::"x"` under plain `Action` would resolve to type `ns::Action`,
        // so the full form is rendered instead.
        boolean idWouldBeReadAsQualified = type.equals(ACTION_TYPE) && !uid.equals(resolve(id));
        return idWouldBeReadAsQualified ? uid.toString() : id;
    }

    /**
     * Builds the qualified action identity, treating the id defensively.
     * <p>
     * Only an id that is already a quoted string literal is handed to the parser, and a parse
     * failure keeps the whole original value as a bare {@code Action} id.
     */
    private static EntityUID qualified(String type, String id, String original) {
        // Example: `ns::Action::` has nothing after the separator and becomes an `Action` entity
        // whose id is `ns::Action::`.
        if (id.isEmpty()) {
            // Nothing after the separator: keep the whole value under the default type.
            return new EntityUID(ACTION_TYPE, original);
        }
        // At least two characters, so a lone `"` is not taken as an opening and closing quote.
        if (id.length() >= 2 && id.charAt(0) == '"' && id.charAt(id.length() - 1) == '"') {
            try {
                // The type and the quoted literal are joined again so the parser reads the
                // literal's quoting itself.
                return EntityUID.parse(type + NAMESPACE_SEPARATOR + id);
            } catch (RuntimeException e) {
                // Malformed literal: keep the whole value rather than failing the request.
                return new EntityUID(ACTION_TYPE, original);
            }
        }
        // An unquoted id is kept as written. Example: `ns::Action::svc` gives type `ns::Action`
        // and id `svc`.
        return new EntityUID(type, id);
    }
}
