/*
 * Maps the numeric language codes 0 to 3 to enum constants; fromValue turns a code back into its
 * constant, and any unknown code yields None.
 */
package com.meldara.communication;

import java.util.HashMap;

/**
 语言
*/
//(byte)'\x01'为中文,(byte)'\x02'为英文,\x03为用户自定义
enum Language
{
	None(0),
	Chinese(1),
	English(2),
	UserDefine(3);
	
	private int value;
	private Language(int value)
	{
		this.value = value;
		lookupMap().put(value, this);
	}
	//Reverse-lookup map for getting an enum constant from its value
    private static HashMap<Integer, Language> valueMap;
    /**
     * The map is created lazily because each constant's constructor runs before the enum's static
     * fields are initialised; valueMap has no initialiser, so the entries put in by the
     * constructors survive.
     */
    private static synchronized HashMap<Integer, Language> lookupMap()
    {
        if (valueMap == null) {
            valueMap = new HashMap<Integer, Language>();
        }
        return valueMap;
    }
    public static Language fromValue(int value)
    {
    	Language language = lookupMap().get(value);
        return (language==null)?Language.None:language;
    }
}
