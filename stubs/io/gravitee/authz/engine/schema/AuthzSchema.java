/* Stand-in for the policy engine's schema (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.schema;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Map;

/**
 * A parsed or composed schema.
 *
 * @param entityTypes each declared entity type by qualified name, with its declaration in Cedar's JSON format
 * @param actions each declared action by its UID ({@code Action::"read"}, {@code Ns::Action::"read"})
 */
public record AuthzSchema(Map<String, JsonNode> entityTypes, Map<EntityUID, ActionSchema> actions) {}
