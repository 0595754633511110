/* Stand-in for the policy engine's evaluation error (io.gravitee.authz.engine is served by no registry). */
package io.gravitee.authz.engine.errors;

/** A request the engine cannot evaluate. */
public class EvaluationException extends RuntimeException {

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
