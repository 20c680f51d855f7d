package com.meldara.communication;

import java.util.HashMap;

enum Language2 {
    Chinese(1),English(2),Other(3);

    //use as map for all enum values
    private int code;
    /**
     * Filled by the constructors but never read, since no lookup method exists.
     */
    private static HashMap<Integer, Language2> codeMap;
    private static synchronized HashMap<Integer, Language2> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, Language2>();
        return codeMap;
    }

    Language2(int value){
        code = value;
        getCodeMap().put(value,this);
    }
}
