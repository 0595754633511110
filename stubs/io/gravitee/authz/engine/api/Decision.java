/* Stand-in for the policy engine's decision (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.api;

public enum Decision {
    ALLOW,
    DENY,
}
