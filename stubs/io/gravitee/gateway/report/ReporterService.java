/* Stand-in for the host's reporter service (the host's own classes are served by no registry); the host hands it in. */
package io.gravitee.gateway.report;

import io.gravitee.reporter.api.Reportable;

public interface ReporterService {
    void report(Reportable reportable);
}
