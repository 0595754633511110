package com.mineza.service.authzpdp.eventbus;

/**
 * Event bus addresses of the per-(env, targetPdpId) engines.
 *
 * <p>Each engine answers on three addresses derived from its runtime key:
 * {@code service:authz-pdp:<runtimeKey>.sync.commit}, {@code .eval.execute} and {@code .search.execute}.
 */
public final class EventBusAddresses {

    private static final String PREFIX = "service:authz-pdp:";

    private EventBusAddresses() {}

    /** The key of one engine, e.g. {@code default:default}. */
    public static String runtimeKey(String environmentId, String targetPdpId) {
        return environmentId + ":" + targetPdpId;
    }

    public static String syncCommit(String runtimeKey) {
        return PREFIX + runtimeKey + ".sync.commit";
    }

    public static String evalExecute(String runtimeKey) {
        return PREFIX + runtimeKey + ".eval.execute";
    }

    public static String searchExecute(String runtimeKey) {
        return PREFIX + runtimeKey + ".search.execute";
    }
}
