/*
 * Stand-in for the policy engine's policy parser (io.gravitee.authz.engine is served by no registry).
 * cedar-java parses the text.
 */
package io.gravitee.authz.engine.parser;

import com.cedarpolicy.model.exception.InternalException;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.ast.PolicySet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class AuthzPolicyBuilder {

    private AuthzPolicyBuilder() {}

    /**
     * Parses a text of Cedar statements into a policy set in text order, each with its effect,
     * annotations and own text; text Cedar refuses throws {@link AuthzParseException}.
     */
    public static PolicySet parse(String text) {
        try {
            List<com.cedarpolicy.model.policy.Policy> parsed =
                new ArrayList<>(com.cedarpolicy.model.policy.PolicySet.parsePolicies(text).policies);
            // Cedar names the statements policy0, policy1, ... in text order.
            parsed.sort(Comparator.comparingInt(p -> Integer.parseInt(p.getID().substring("policy".length()))));
            List<Policy> policies = new ArrayList<>(parsed.size());
            for (com.cedarpolicy.model.policy.Policy p : parsed) {
                policies.add(new Policy(
                    new PolicyId(p.getID()),
                    Policy.Effect.valueOf(p.effect().name()),
                    p.getSource(),
                    Map.of(),
                    Map.copyOf(p.getAnnotations())
                ));
            }
            return PolicySet.of(policies);
        } catch (InternalException e) {
            throw new AuthzParseException(e.getMessage(), e);
        }
    }
}
