/*
 * Fetches algorithm server configuration for a device, app key or SDK type and turns the returned
 * JSON into an AlgServerConfig. Each lookup builds a ServerConfigKey in which every part not
 * supplied is the base class's wildcard default. It then reads the cached string or fetches it
 * through the SdkService passed in, and parses the result with fastjson. Fetch failures surface as
 * the WzException thrown by the base class.
 */
package com.qx.wz.pop.local;

import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.dto.AlgServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.exception.CommonUtils;

public class AlgServerConfigService extends BaseServerConfigService {
    public AlgServerConfigService(SdkService service) {
        mSdkService = service;
    }

    @Override
    public AlgServerConfig getServerConfigByDeviceId(String deviceId) {
        // Each supplied argument is checked for null or empty before any request is made.
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        // Only the device id is fixed, and app key and SDK type stay as wildcards; for example,
        // "dev1" gives the key (dev1, *, *).
        ServerConfigKey key = new ServerConfigKey(deviceId, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(key));
    }

    @Override
    public AlgServerConfig getServerConfigByAppKey(String appKey) {
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, appKey, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(key));
    }

    @Override
    public AlgServerConfig getServerConfigBySdkType(String sdkType) {
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, sdkType);
        return convertString2ServerConfig(obtainServerConfigWithCache(key));
    }

    @Override
    public AlgServerConfig getServerConfig(String deviceId, String appKey, String sdkType) {
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");

        ServerConfigKey key = new ServerConfigKey(deviceId, appKey, sdkType);
        return convertString2ServerConfig(obtainServerConfigWithCache(key));
    }

    @Override
    public AlgServerConfig getServerConfigWithoutCache(String deviceId, String appKey, String sdkType) {
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");

        ServerConfigKey key = new ServerConfigKey(deviceId, appKey, sdkType);
        // Skips the cache read, but obtainServerConfig still writes the fresh string into the
        // shared map, so later cached lookups with the same key see it.
        return convertString2ServerConfig(obtainServerConfig(key));
    }

    @Override
    public AlgServerConfig getDefaultServerConfig() {
        // All three parts are the wildcard, and no argument is checked.
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(key));
    }

    /**
     * A null or empty string yields a new AlgServerConfig whose own four fields are null;
     * otherwise fastjson fills the fields found in the JSON.
     */
    private AlgServerConfig convertString2ServerConfig(String config) {
        AlgServerConfig serverConfig = new AlgServerConfig();
        if (config != null && !config.isEmpty()) {
            serverConfig = JSON.parseObject(config, AlgServerConfig.class);
        }
        return serverConfig;
    }
}
