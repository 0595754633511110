/* Stand-in for the policy engine's action declaration (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.schema;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Set;

/**
 * One declared action.
 *
 * @param appliesTo_principalTypes qualified principal type names (empty: no constraint)
 * @param appliesTo_resourceTypes qualified resource type names (empty: no constraint)
 * @param memberOf the action groups it is a member of
 * @param declaration the declaration as Cedar's JSON schema format writes it
 */
public record ActionSchema(
    Set<String> appliesTo_principalTypes,
    Set<String> appliesTo_resourceTypes,
    Set<EntityUID> memberOf,
    JsonNode declaration
) {}
