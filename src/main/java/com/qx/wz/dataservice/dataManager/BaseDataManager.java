package com.qx.wz.dataservice.dataManager;

/**
 * Common storage entry points for the data managers; closeDataManager stops their services.
 */
public interface BaseDataManager {

    public void saveCloudLog(String type, String data, long gyid);

    public void saveNetworkFlow(String dataType, String content, long timestamps, String ip);

    public void closeDataManager();
}
