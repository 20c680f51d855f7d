/*
 * Tracks network connectivity for the app and passes changes on to registered callbacks. init must
 * supply a Context before getIntance is called. The first registerCallback registers a
 * connectivity broadcast receiver and starts a handler thread. The receiver caches each new state
 * and posts it to that thread, which calls every callback in list order. When the last callback is
 * removed, close tears both down, and isNetworkAvailable goes back to querying ConnectivityManager
 * directly instead of using the cached state.
 */
package com.qx.wz.util.internal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

	private static Context mContext;
	volatile boolean mReceiverRegistered;
	private static NetworkManager sManager;
	List<NetworkChangedCallback> mCallBacks;
	Handler mHandler;
	boolean mNetworkStatus;
	final int INIT = 0;
	final int RECIEVERSYSTEMBC = 1;
	final int UNRECIEVERSYSTEMBC = 2;
	/**
	 * Moves from INIT to RECIEVERSYSTEMBC on the first broadcast and to UNRECIEVERSYSTEMBC on
	 * close; only RECIEVERSYSTEMBC makes isNetworkAvailable return mNetworkStatus.
	 */
	int mNetworkFlag;
	public static void init(Context context){
		mContext = context.getApplicationContext();
	}
	
	public static NetworkManager getIntance(){
		if(mContext==null){
			throw new NullPointerException("please call init function");
		}
		if(sManager == null){
			synchronized (NetworkManager.class) {
				if(sManager == null){
					sManager = new NetworkManager();
				}
			}
		}
		return sManager;
	}
	
	NetworkManager(){
      mNetworkFlag = INIT;
	  mCallBacks =  Collections.synchronizedList(new ArrayList<NetworkChangedCallback>());
	}
	
	/**
	 * Duplicates are not filtered, so a callback added twice is notified twice per change and must
	 * be removed twice.
	 */
	public synchronized void registerCallback(NetworkChangedCallback callback){
		if(callback == null)	return;
		
		if(!mReceiverRegistered){
			  registerReceiver();
		}
		
		initHandler();
		
		mCallBacks.add(callback);
	}
	
	public synchronized void unregisterCallback(NetworkChangedCallback callback){
		if(callback == null)	return;
		
		mCallBacks.remove(callback);
		// Runs even when the removed callback was never added, as long as the list ends up empty.
		if(mCallBacks.size() == 0){
			close();
		}
	}

	private void initHandler(){
		if(mHandler == null){
			  HandlerThread thread = new HandlerThread("networkListener");
			  thread.start(); 
			  mHandler = new Handler(thread.getLooper()){
					@Override
					public void handleMessage(Message msg) {
						try{
							// Runs on the networkListener thread, not the broadcast thread. An
							// exception from any callback is swallowed and skips the callbacks
							// after it for that message.
							boolean state = (boolean) msg.obj;
							for(int i = 0;i < mCallBacks.size();i++){
								mCallBacks.get(i).onNetworkChanged(state);
							}
						}catch(Exception e){
							
						}
					}
				};
		}
	}
	
	private void closeHandler(){
		if(mHandler != null){
			// Quitting the looper ends the handler thread; clearing mHandler lets a later
			// registerCallback start a new one.
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}
	
	public void close(){
		mNetworkFlag = UNRECIEVERSYSTEMBC;
		unregisterReceiver();
		closeHandler();
		mNetworkStatus = false;
	}
	
	private void registerReceiver(){
		mReceiverRegistered = true;
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	mContext.registerReceiver(myNetReceiver, intentFilter);
	}
	
	private void unregisterReceiver(){
		if(!mReceiverRegistered)	return;
		mReceiverRegistered = false;
		mContext.unregisterReceiver(myNetReceiver);
	}
	
	/**
     * 接收广播：网络状态变化
     */
    BroadcastReceiver myNetReceiver=new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(context == null || intent == null) return;
    		
    		try{
    			mNetworkFlag = RECIEVERSYSTEMBC;
	    		String action=intent.getAction();
	    		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
	    			ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    		NetworkInfo mNetworkinfo= manager.getActiveNetworkInfo();
		    		boolean state = mNetworkinfo!=null&&mNetworkinfo.isAvailable();
		    		mNetworkStatus = state;
		    		// A change that arrives before any callback or handler exists is still cached
		    		// but not delivered.
		    		if(mCallBacks.size()>0 && mHandler != null) {
		    			Message m = Message.obtain();
		    			m.obj = state;
		    			mHandler.sendMessage(m);
		    		}
	    		}

    		}catch(Exception e){
    			
    		}

    	}
    };
	
	public boolean isNetworkAvailable(){
		if(mNetworkFlag != RECIEVERSYSTEMBC){
			return isAllNetworkAvailable();
		}else{
			return mNetworkStatus;
		}
	}
	
	private boolean isAllNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null){
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Requires an active network that is connected and in the CONNECTED state, while the
			// receiver only checks isAvailable, so the two paths can disagree.
			if(info!=null && info.isConnected()){
				if (info.getState()==NetworkInfo.State.CONNECTED) {//当前网络是连接的
				   return true;
				}
			}
		}
		return false;
	}
}
