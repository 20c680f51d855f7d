/*
 * Immutable: equals and hashCode use exactly the same three fields, so equal keys always hash
 * alike, as hash-based maps require.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Cache key of a server config: equal when all three parts are equal.
 */
public class ServerConfigKey {
    private final String deviceId;
    private final String appKey;
    private final String sdkType;

    public ServerConfigKey(String deviceId, String appKey, String sdkType) {
        this.deviceId = deviceId;
        this.appKey = appKey;
        this.sdkType = sdkType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSdkType() {
        return sdkType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null and lets a subclass instance match.
        if (!(o instanceof ServerConfigKey)) return false;
        ServerConfigKey k = (ServerConfigKey) o;
        // Objects.equals treats two nulls as equal, so ("d1", null, "t") matches another ("d1",
        // null, "t").
        return java.util.Objects.equals(deviceId, k.deviceId)
                && java.util.Objects.equals(appKey, k.appKey)
                && java.util.Objects.equals(sdkType, k.sdkType);
    }

    @Override
    public int hashCode() {
        // Null parts are allowed and hash as 0.
        return java.util.Objects.hash(deviceId, appKey, sdkType);
    }
}
