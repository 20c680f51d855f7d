/*
 * Adds the server configuration text to the inherited code and message; the JSON stays a raw
 * string and nothing here parses it.
 */
package com.qx.wz.pop.rpc.result;

/**
 * Answer of SdkService.getServerConfig: serverConfig holds the config as JSON text.
 */
public class SDKVersionResult extends Result {
    private String serverConfig;

    public SDKVersionResult() {
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(String serverConfig) {
        this.serverConfig = serverConfig;
    }
}
