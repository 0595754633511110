/*
 * Stand-in for the policy engine's authorizer (io.gravitee.authz.engine is served by no registry).
 * cedar-java decides; this class converts the request, policies and entities for it and maps its answer back.
 */
package io.gravitee.authz.engine.api;

import com.cedarpolicy.BasicAuthorizationEngine;
import com.cedarpolicy.model.AuthorizationRequest;
import com.cedarpolicy.model.AuthorizationResponse;
import com.cedarpolicy.model.AuthorizationSuccessResponse;
import com.cedarpolicy.model.exception.AuthException;
import com.cedarpolicy.value.CedarList;
import com.cedarpolicy.value.CedarMap;
import com.cedarpolicy.value.EntityTypeName;
import com.cedarpolicy.value.PrimBool;
import com.cedarpolicy.value.PrimLong;
import com.cedarpolicy.value.PrimString;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.errors.EvaluationException;
import io.gravitee.authz.engine.extensions.ExtensionRegistry;
import io.gravitee.authz.engine.value.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Authorizer {

    private final ExtensionRegistry extensions;
    private final BasicAuthorizationEngine engine = new BasicAuthorizationEngine();

    public Authorizer(ExtensionRegistry extensions) {
        this.extensions = extensions;
    }

    /**
     * Cedar decides the request over the policies and entities; the determining policies it names
     * are split by their effect. A request Cedar cannot take throws {@link EvaluationException}.
     */
    public Response isAuthorized(Request request, PolicySet policies, Entities entities) {
        AuthorizationResponse response;
        try {
            Set<com.cedarpolicy.model.policy.Policy> statements = new LinkedHashSet<>();
            for (Policy policy : policies) {
                statements.add(new com.cedarpolicy.model.policy.Policy(policy.condition(), policy.id().value()));
            }
            Set<com.cedarpolicy.model.entity.Entity> cedarEntities = new HashSet<>();
            for (Entity entity : entities.all()) {
                cedarEntities.add(new com.cedarpolicy.model.entity.Entity(
                    uid(entity.uid()), values(entity.attrs()), uids(entity.parents()), values(entity.tags())));
            }
            response = engine.isAuthorized(
                new AuthorizationRequest(uid(request.principal()), uid(request.action()), uid(request.resource()),
                    values(request.context().values())),
                new com.cedarpolicy.model.policy.PolicySet(statements),
                cedarEntities);
        } catch (AuthException | IllegalArgumentException e) {
            throw new EvaluationException(e.getMessage(), e);
        }
        if (response.success.isEmpty()) {
            throw new EvaluationException(response.errors.orElseThrow().stream()
                .map(error -> error.message).collect(Collectors.joining("; ")), null);
        }
        AuthorizationSuccessResponse success = response.success.get();
        Set<String> determining = success.getReason();
        Set<PolicyId> permit = new LinkedHashSet<>();
        Set<PolicyId> forbid = new LinkedHashSet<>();
        for (Policy policy : policies) {
            if (determining.contains(policy.id().value())) {
                (policy.effect() == Policy.Effect.PERMIT ? permit : forbid).add(policy.id());
            }
        }
        Decision decision = success.isAllowed() ? Decision.ALLOW : Decision.DENY;
        return new Response(decision, new Diagnostics(permit, forbid));
    }

    private static com.cedarpolicy.value.EntityUID uid(EntityUID uid) {
        return EntityTypeName.parse(uid.type().name()).orElseThrow().of(uid.id().value());
    }

    private static Set<com.cedarpolicy.value.EntityUID> uids(Set<EntityUID> uids) {
        Set<com.cedarpolicy.value.EntityUID> converted = new HashSet<>();
        uids.forEach(uid -> converted.add(uid(uid)));
        return converted;
    }

    private Map<String, com.cedarpolicy.value.Value> values(Map<String, Value> values) {
        Map<String, com.cedarpolicy.value.Value> converted = new HashMap<>();
        values.forEach((key, value) -> converted.put(key, value(value)));
        return converted;
    }

    private com.cedarpolicy.value.Value value(Value value) {
        if (value instanceof Value.BoolValue b) {
            return new PrimBool(b.value());
        }
        if (value instanceof Value.LongValue l) {
            return new PrimLong(l.value());
        }
        if (value instanceof Value.StringValue s) {
            return new PrimString(s.value());
        }
        if (value instanceof Value.RecordValue r) {
            return new CedarMap(values(r.values()));
        }
        if (value instanceof Value.SetValue s) {
            return new CedarList(s.values().stream().map(this::value).toList());
        }
        if (value instanceof Value.EntityValue e) {
            return uid(e.uid());
        }
        Value.ExtensionValue x = (Value.ExtensionValue) value;
        return extensions.value(x.fn(), x.arg());
    }
}
