/* Stand-in for the host's logger factory (the host's own classes are served by no registry): plain SLF4J loggers. */
package io.gravitee.node.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NodeLoggerFactory {

    private NodeLoggerFactory() {}

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
