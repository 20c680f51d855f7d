/*
 * Maps board brands to codes 1 to 9. Each constant adds itself to a lazily created static map as
 * it is built, because the constants are constructed before codeMap could be set. fromCode returns
 * NovAtel for any unregistered code, such as 0.
 */
package com.meldara.communication;

import java.util.HashMap;

/**
 * 主板品牌类型
 */
enum BoardBrand {
    NovAtel(1),Javad(2),CMC(3),Trimble(4),MB500(5),
    CSI(6),UNICORE(7),AsteRx_mc(8),HXHD(9);

    //use as map for all enum values
    private int code;
    private static HashMap<Integer, BoardBrand> codeMap;
    private static synchronized HashMap<Integer, BoardBrand> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, BoardBrand>();
        return codeMap;
    }

    BoardBrand(int value){
        code = value;
        getCodeMap().put(value,this);
    }

    public static BoardBrand fromCode(int value){
        BoardBrand obj = getCodeMap().get(value);
        if(obj == null)
            obj = NovAtel;
        return obj;
    }
}
