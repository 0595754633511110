/* Stand-in for the policy engine's policy statement (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.ast;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Map;

/**
 * One policy statement.
 *
 * @param condition the statement's own Cedar text, which the authorizer hands to Cedar under {@code id}
 * @param slotEnv template slots bound to entities (empty for a static statement)
 * @param annotations the statement's annotations, such as {@code id} and {@code reason}
 */
public record Policy(
    PolicyId id,
    Effect effect,
    String condition,
    Map<String, EntityUID> slotEnv,
    Map<String, String> annotations
) {
    public enum Effect {
        PERMIT,
        FORBID,
    }
}
