/*
 * Carries one flag telling whether the receiver's data buffer is in use; clone returns a new
 * instance with the same flag.
 */
package com.meldara.communication;

import java.io.Serializable;

class DataBuffer implements Serializable, Cloneable{
    public DataBuffer(){

    }

    /**
     * 接收机的数据缓存(DataBuffer)是否在使用
     * **/
    private boolean enabled;
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public Object clone(){
        DataBuffer config = new DataBuffer();
        config.enabled = this.enabled;
        return config;
    }
}
