/*
 * Contract shared by managers that record cloud logs and network flow, then shut their services
 * down.
 */
package com.qx.wz.dataservice.dataManager;

public interface BaseDataManager {

    public void saveCloudLog(String type, String data, long ntripUserId);

    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra);

    public void closeDataManager();
}
