/*
 * acquireAccount needs only the device id and type; getServerConfig also takes an SDK type and an
 * app key.
 */
package com.qx.wz.pop.rpc.apiService;

import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.SDKVersionResult;

/**
 * POP API of the SDK: NTRIP account issuance and the cloud config.
 */
public interface SdkService {

    NtripAccountResult acquireAccount(String deviceId, String deviceType);

    SDKVersionResult getServerConfig(String sdkType, String appKey, String deviceId);
}
