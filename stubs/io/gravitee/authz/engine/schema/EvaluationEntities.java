/* Stand-in for the policy engine's evaluation entity store (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.schema;

import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The entity store evaluation runs on: the published entities plus the actions the schema declares. */
public final class EvaluationEntities {

    private EvaluationEntities() {}

    /**
     * @param mismatchedActionEntities published action entities left out because their parents differ
     *     from the declaration
     */
    public record Result(Entities entities, List<EntityUID> mismatchedActionEntities) {}

    /**
     * Adds one entity per declared action, with its groups as parents. A published action entity whose
     * parents differ from its declaration is left out and listed; an action that is a member of an
     * undeclared action throws {@link IllegalArgumentException}.
     */
    public static Result build(Entities entities, AuthzSchema schema) {
        Map<EntityUID, ActionSchema> declared = schema.actions();
        List<Entity> result = new ArrayList<>();
        List<EntityUID> mismatched = new ArrayList<>();
        Set<EntityUID> published = new HashSet<>();
        for (Entity entity : entities.all()) {
            ActionSchema action = declared.get(entity.uid());
            if (action == null) {
                requireDeclaredGroups(entity.uid(), entity.parents(), declared);
                result.add(entity);
            } else if (action.memberOf().equals(entity.parents())) {
                published.add(entity.uid());
                result.add(entity);
            } else {
                mismatched.add(entity.uid());
            }
        }
        declared.forEach((uid, action) -> {
            requireDeclaredGroups(uid, action.memberOf(), declared);
            if (!published.contains(uid)) {
                result.add(new Entity(uid, Map.of(), action.memberOf()));
            }
        });
        mismatched.sort(Comparator.comparing(EntityUID::toString));
        return new Result(Entities.create(result), List.copyOf(mismatched));
    }

    private static void requireDeclaredGroups(EntityUID uid, Set<EntityUID> parents, Map<EntityUID, ActionSchema> declared) {
        if (!isAction(uid)) {
            return;
        }
        for (EntityUID parent : parents) {
            if (isAction(parent) && !declared.containsKey(parent)) {
                throw new IllegalArgumentException("action " + uid + " is a member of undeclared action " + parent);
            }
        }
    }

    private static boolean isAction(EntityUID uid) {
        String type = uid.type().name();
        return type.equals("Action") || type.endsWith("::Action");
    }
}
