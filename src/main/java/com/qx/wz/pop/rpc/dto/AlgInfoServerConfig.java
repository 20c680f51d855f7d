package com.qx.wz.pop.rpc.dto;

/**
 * Algorithm info part of AlgServerConfig.
 */
public class AlgInfoServerConfig {
}
