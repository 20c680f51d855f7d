/*
 * Numbers the connection kinds 0 to 4. Each constant puts itself into a lazily created static map,
 * keyed by its code, as the enum class initializes.
 */
package com.meldara.communication;

import java.util.HashMap;

enum ConnectionType {
    BlueTooth(0), GPRS(1), WiFi(2), SerialPort(3), System(4);

    //use as map for all enum values
    private int code;
    private static HashMap<Integer, ConnectionType> codeMap;
    private static synchronized HashMap<Integer, ConnectionType> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, ConnectionType>();
        return codeMap;
    }

    ConnectionType(int value){
        code = value;
        getCodeMap().put(value,this);
    }
}
