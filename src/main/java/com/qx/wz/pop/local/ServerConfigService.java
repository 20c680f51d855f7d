/*
 * Fetches the general server configuration for a device, app key or SDK type, using the base
 * class's shared string cache and SdkService call. Key parts that are not supplied become the "*"
 * wildcard, and the returned JSON is parsed with fastjson into a ServerConfig.
 */
package com.qx.wz.pop.local;

import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.exception.CommonUtils;

public class ServerConfigService extends BaseServerConfigService {
    public ServerConfigService(SdkService service) {
        mSdkService = service;
    }

    @Override
    public ServerConfig getServerConfigByDeviceId(String deviceId) {
        // Each supplied argument is checked for null or empty before any request is made.
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        // Builds the key (deviceId, *, *); a second call with the same device id is served from
        // the cache without a request.
        ServerConfigKey key = new ServerConfigKey(deviceId, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerCOnfig(obtainServerConfigWithCache(key));
    }

    @Override
    public ServerConfig getServerConfigByAppKey(String appKey) {
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        // Builds the key (*, appKey, *); for example, "k1" gives (*, k1, *).
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, appKey, DEFAULT_SDK_TYPE);
        return convertString2ServerCOnfig(obtainServerConfigWithCache(key));
    }

    @Override
    public ServerConfig getServerConfigBySdkType(String sdkType) {
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");
        // Builds the key (*, *, sdkType).
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, sdkType);
        return convertString2ServerCOnfig(obtainServerConfigWithCache(key));
    }

    @Override
    public ServerConfig getServerConfig(String deviceId, String appKey, String sdkType) {
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");

        ServerConfigKey key = new ServerConfigKey(deviceId, appKey, sdkType);
        // All three parts come from the caller, so this cache entry belongs to that exact
        // combination and is not shared with the wildcard lookups above.
        return convertString2ServerCOnfig(obtainServerConfigWithCache(key));
    }

    @Override
    public ServerConfig getServerConfigWithoutCache(String deviceId, String appKey, String sdkType) {
        CommonUtils.checkStringNullOrEmpty(deviceId, "deviceId");
        CommonUtils.checkStringNullOrEmpty(appKey, "appKey");
        CommonUtils.checkStringNullOrEmpty(sdkType, "sdkType");

        ServerConfigKey key = new ServerConfigKey(deviceId, appKey, sdkType);
        // Always issues the remote call, and its result replaces any cached entry for this key.
        return convertString2ServerCOnfig(obtainServerConfig(key));
    }

    @Override
    public ServerConfig getDefaultServerConfig() {
        ServerConfigKey key = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerCOnfig(obtainServerConfigWithCache(key));
    }

     /**
      * Null or empty input gives a default ServerConfig, with userSetGGATime 5 (seconds) and the rest
      * zero, false or null.
      */
     private ServerConfig convertString2ServerCOnfig(String config) {
        ServerConfig serverConfig;
        if (config == null || config.isEmpty()) {
            serverConfig = new ServerConfig();
        } else {
            // Fastjson maps the JSON properties onto the ServerConfig fields by name.
            serverConfig = JSON.parseObject(config, ServerConfig.class);
        }

        return serverConfig;
    }
}
