/*
 * Holds the algorithm configuration parsed from server JSON: a list of SentenceServerConfig
 * entries, an AlgInfoServerConfig, a version string and a nested ServerConfig. Only getters and
 * setters are defined, and none of them checks its argument.
 */
package com.qx.wz.pop.rpc.dto;

import java.util.List;

public class AlgServerConfig extends BaseServerConfig {
    private List<SentenceServerConfig> configList;
    private AlgInfoServerConfig algInfoServerConfig;
    private String configVersion;
    /**
     * Null after new AlgServerConfig(), as in the algorithm service's empty-string case, so
     * callers must check it before reading.
     */
    private ServerConfig serverConfig;

    public List<SentenceServerConfig> getConfigList() {
        return configList;
    }

    public void setConfigList(List<SentenceServerConfig> configList) {
        this.configList = configList;
    }

    public AlgInfoServerConfig getAlgInfoServerConfig() {
        return algInfoServerConfig;
    }

    public void setAlgInfoServerConfig(AlgInfoServerConfig algInfoServerConfig) {
        this.algInfoServerConfig = algInfoServerConfig;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
