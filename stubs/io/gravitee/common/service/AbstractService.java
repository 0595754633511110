/* Stand-in for the host's lifecycle base of a node service (the host's own classes are served by no registry). */
package io.gravitee.common.service;

/** A service the host starts and stops: {@link #start()} runs {@link #doStart()}, {@link #stop()} runs {@link #doStop()}. */
public abstract class AbstractService<T> {

    protected String name() {
        return getClass().getSimpleName();
    }

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}

    @SuppressWarnings("unchecked")
    public T start() throws Exception {
        doStart();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T stop() throws Exception {
        doStop();
        return (T) this;
    }
}
