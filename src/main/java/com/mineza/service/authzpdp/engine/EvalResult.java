package com.mineza.service.authzpdp.engine;

import java.util.List;

/**
 * Result of a policy evaluation.
 *
 * @param decision the authorization decision
 * @param matchedPolicies policies that contributed to the decision (diagnostics)
 * @param reasonAnnotations human-readable reasons for the decision: the declared reason of each
 *     determining policy, or a generated one when the policy declares none
 * @param evaluationDurationNs evaluation time in nanoseconds
 */
public record EvalResult(
    Decision decision,
    List<MatchedPolicy> matchedPolicies,
    List<String> reasonAnnotations,
    long evaluationDurationNs
) {
    /**
     * NOT_APPLICABLE also covers an empty policy set, unbuildable UIDs, engine errors, and permit
     * matches the engine did not allow.
     */
    public enum Decision {
        PERMIT,
        FORBID,
        NOT_APPLICABLE,
    }

    /**
     * A matched policy with display metadata.
     *
     * @param policyId the policy identifier
     * @param policyName the display name of the policy, or its id when it has none
     * @param policyRevision the owning document's revision, if any
     * @param effect PERMIT or FORBID
     */
    public record MatchedPolicy(String policyId, String policyName, String policyRevision, Effect effect) {
        /**
         * Only determining policies are listed, so a matched policy is always one of these two
         * effects.
         */
        public enum Effect {
            PERMIT,
            FORBID,
        }
    }
}
