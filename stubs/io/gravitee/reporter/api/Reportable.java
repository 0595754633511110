/* Stand-in for the host's reportable event type (the host's own classes are served by no registry). */
package io.gravitee.reporter.api;

/** Something the host's reporters take. */
public interface Reportable {}
