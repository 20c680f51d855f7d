package com.qx.wz.pop.rpc.dto;

/**
 * Common base of the config types the config services return.
 */
public class BaseServerConfig {
}
