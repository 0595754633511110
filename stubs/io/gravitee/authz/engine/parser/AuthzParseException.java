/* Stand-in for the policy engine's parse error (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.parser;

/** Policy text that Cedar refuses. */
public class AuthzParseException extends RuntimeException {

    public AuthzParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
