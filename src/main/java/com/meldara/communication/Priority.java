package com.meldara.communication;

import java.util.HashMap;

/** 
 * 优先级
 */
enum Priority
{
	HIGH(1),
	LOW(2);
	
	private int value;
	/**
	 * Filled through lookupMap because enum constants are built before static initializers run; an
	 * initializer on valueMap would erase these entries.
	 */
	private Priority(int value)
	{
		this.value=value;
		//putting into HashMap with reference back to Enum
		lookupMap().put(value, this);         // calling a static function here
	}
	
	public int getValue()
	{
        return value;
    }  
	//Reverse-lookup map for getting an enum constant from its value
    private static HashMap<Integer, Priority> valueMap;
    private static synchronized HashMap<Integer, Priority> lookupMap()
    {
        if (valueMap == null) {
            valueMap = new HashMap<Integer, Priority>();
        }
        return valueMap;
    }
    public static Priority fromValue(int value)
    {
        Priority priority = lookupMap().get(value);
        // Unknown values give HIGH.
        return (priority==null)?Priority.HIGH:priority;
    }
}
