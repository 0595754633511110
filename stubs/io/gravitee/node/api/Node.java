/* Stand-in for the host's running node (the host's own classes are served by no registry); the host hands it in. */
package io.gravitee.node.api;

public interface Node {
    String id();

    String hostname();
}
