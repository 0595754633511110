/* Stand-in for the policy engine's authorization request (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.entity.EntityUID;

public record Request(EntityUID principal, EntityUID action, EntityUID resource, Context context) {}
