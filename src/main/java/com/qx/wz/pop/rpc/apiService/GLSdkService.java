package com.qx.wz.pop.rpc.apiService;

/**
 * POP API service handed out by PopApiServiceFactory; no method is called on it.
 */
public interface GLSdkService {
}
