/*
 * Caches server-configuration JSON strings per ServerConfigKey and fetches them from an SdkService
 * when needed; subclasses add argument checks and parse the strings into their own config types.
 * The cache is a static HashMap, so every subclass instance reads and writes the same entries. A
 * stored entry stays until a later fetch with an equal key replaces it.
 */
package com.qx.wz.pop.local;

import android.text.TextUtils;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.dto.BaseServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.pop.rpc.result.SDKVersionResult;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseServerConfigService {
    /**
     * Set by each subclass constructor; obtainServerConfig calls through it, so it must be
     * non-null before any lookup.
     */
    public SdkService mSdkService;

    private static String WILDCARD = "*";
    public static String DEFAULT_DEVICE_ID = WILDCARD;
    public static String DEFAULT_APP_KEY = WILDCARD;
    public static String DEFAULT_SDK_TYPE = WILDCARD;

    private static Map<ServerConfigKey, String> serverConfigMap = new HashMap<>();

    public String obtainServerConfigWithCache(ServerConfigKey key) {
        // A hit returns the stored string with no remote call; matching uses ServerConfigKey's
        // equals and hashCode.
        String serverConfig = serverConfigMap.get(key);
        if (serverConfig == null) {
            serverConfig = obtainServerConfig(key);
        }
        return serverConfig;
    }

    public String obtainServerConfig(ServerConfigKey key) {
        // The remote call takes the key's parts in the order sdkType, appKey, deviceId, the
        // reverse of the key's constructor order.
        SDKVersionResult serverConfigResult = mSdkService.getServerConfig(key.getSdkType(), key.getAppKey(), key.getDeviceId());
        // Rejects a null result, any non-zero code or an empty config string, so an empty string
        // is never cached.
        if (serverConfigResult == null || serverConfigResult.getCode() != 0 || TextUtils.isEmpty(serverConfigResult.getServerConfig())) {
            throw new WzException(ServerErrorCode.FAIL_TO_GET_SERVER_CONFIG_ERROR.getCode(), "Error happens to get server config.");
        }

        String serverConfig = serverConfigResult.getServerConfig();
        serverConfigMap.put(key, serverConfigResult.getServerConfig());

        return serverConfig;
    }

    public abstract BaseServerConfig getServerConfigByDeviceId(String deviceId);

    public abstract BaseServerConfig getServerConfigByAppKey(String appKey);

    public abstract BaseServerConfig getServerConfigBySdkType(String sdkType);

    public abstract BaseServerConfig getServerConfig(String deviceId, String appKey, String sdkType);

    public abstract BaseServerConfig getServerConfigWithoutCache(String deviceId, String appKey, String sdkType);

    public abstract BaseServerConfig getDefaultServerConfig();
}
