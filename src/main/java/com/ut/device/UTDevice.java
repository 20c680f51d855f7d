/*
 * Static facade for device identifiers. getAid and getAidAsync first read the utdid for the
 * context, then pass it with the app key and auth code to the AidManager from getInstance.
 */
package com.ut.device;

import android.content.Context;

import com.device.id.aid.AidManager;
import com.device.id.util.UtdidReader;

public class UTDevice
{
    public static String getUtdid(Context context)
    {
        return UtdidReader.getUtdid(context);
    }

    public static String getAid(String appKey, String authCode, Context context)
    {
        return AidManager.getInstance(context).getAid(appKey, authCode, getUtdid(context));
    }

    public static void getAidAsync(String appKey, String authCode, Context context, AidCallback aidCallback)
    {
        AidManager.getInstance(context).getAidAsync(appKey, authCode, getUtdid(context), aidCallback);
    }
}
