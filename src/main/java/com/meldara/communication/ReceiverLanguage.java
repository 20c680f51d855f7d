/*
 * Three languages with codes 1 to 3, each of which registers itself in a static map while it is
 * constructed.
 */
package com.meldara.communication;

import java.util.HashMap;

/** Language the receiver reports in its device info reply. */
enum ReceiverLanguage {
    Chinese(1),English(2),Other(3);

    //use as map for all enum values
    private int code;
    /**
     * Filled by the constructors but never read, since no lookup method exists.
     */
    private static HashMap<Integer, ReceiverLanguage> codeMap;
    /**
     * The map is created lazily because enum constants are built before the class's other static
     * initializers run. A field with its own initializer would still be null inside the
     * constructor.
     */
    private static synchronized HashMap<Integer, ReceiverLanguage> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, ReceiverLanguage>();
        return codeMap;
    }

    ReceiverLanguage(int value){
        code = value;
        getCodeMap().put(value,this);
    }
}
