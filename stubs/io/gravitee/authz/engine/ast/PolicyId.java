/* Stand-in for the policy engine's policy id (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.ast;

public record PolicyId(String value) {}
