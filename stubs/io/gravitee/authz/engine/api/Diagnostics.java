/* Stand-in for the policy engine's decision diagnostics (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.ast.PolicyId;

import java.util.Set;

/** The policies that determined a decision, split by their effect. */
public record Diagnostics(Set<PolicyId> permitDeterminingPolicies, Set<PolicyId> forbidDeterminingPolicies) {}
