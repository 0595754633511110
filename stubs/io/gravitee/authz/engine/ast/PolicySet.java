/* Stand-in for the policy engine's policy set (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.ast;

import java.util.Iterator;
import java.util.List;

/** An immutable list of policy statements, iterated in statement order. */
public final class PolicySet implements Iterable<Policy> {

    private static final PolicySet EMPTY = new PolicySet(List.of());

    private final List<Policy> policies;

    private PolicySet(List<Policy> policies) {
        this.policies = policies;
    }

    public static PolicySet empty() {
        return EMPTY;
    }

    public static PolicySet of(List<Policy> policies) {
        return new PolicySet(List.copyOf(policies));
    }

    public int size() {
        return policies.size();
    }

    @Override
    public Iterator<Policy> iterator() {
        return policies.iterator();
    }
}
