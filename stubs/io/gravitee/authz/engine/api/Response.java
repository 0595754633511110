/* Stand-in for the policy engine's authorization response (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.api;

public record Response(Decision decision, Diagnostics diagnostics) {}
