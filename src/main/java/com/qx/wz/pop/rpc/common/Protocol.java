/*
 * Lists the wire protocols a client can be set up with and maps each one to its name string.
 */
package com.qx.wz.pop.rpc.common;

/**
 * 协议
 */
public enum Protocol {
    REST("rest");

    private String type;

    Protocol(String type) {
        this.type = type;
    }

    /**
     * Uses an exact, case-sensitive match: "rest" gives REST, while "REST" or null gives null.
     */
    public static Protocol getProtocol(String type) {
        for (Protocol protocol : values()) {
            if (protocol.type.equals(type)) {
                return protocol;
            }
        }
        return null;
    }

    public String getProtocolName() {
        return type;
    }
}
