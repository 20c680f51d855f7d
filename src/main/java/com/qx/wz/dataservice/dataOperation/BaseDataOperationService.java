/*
 * The superclass constructor sets mWzDBHelper, so it is ready before any subclass field
 * initializer or constructor body runs.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.qx.wz.dbservice.dbHelper.WzDBHelper;

/**
 * Base of the data services: gives them the shared "wz.db" helper; quit stops their uploader.
 */
public abstract class BaseDataOperationService {

    protected WzDBHelper mWzDBHelper;

    public BaseDataOperationService(Context context) {
        mWzDBHelper = WzDBHelper.getInstance(context);
    }

    public abstract void quit();
}
