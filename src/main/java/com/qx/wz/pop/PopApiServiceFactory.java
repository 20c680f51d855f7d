/*
 * Builds one shared POPClient from a protocol, app key and app secret, then hands out lazily
 * created remote-service proxies and two server-config services on top of it. Every client, proxy
 * and service is held in a static field, so all factory instances share them. getInstance returns
 * a new factory on each call, but only the first construction that finds no client builds one;
 * later protocol, key and secret arguments are ignored. The config services are built over the
 * SdkService proxy, so they reach the server through the same client.
 */
package com.qx.wz.pop;

import android.content.Context;

import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.pop.local.AlgServerConfigService;
import com.qx.wz.pop.local.ServerConfigService;
import com.qx.wz.pop.rpc.apiService.AppService;
import com.qx.wz.pop.rpc.apiService.DefSdkService;
import com.qx.wz.pop.rpc.apiService.GLSdkService;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;

public class PopApiServiceFactory {
    /**
     * Set once by initPopClient and never replaced; every getProxy call below depends on it being
     * non-null, which the constructor ensures before any getter can run.
     */
    private static POPClient mPOPClient;
    private static ServerConfigService mServerConfigService;
    private static AlgServerConfigService mAlgServerConfigService;

    private static SdkService mSdkService;
    private static AppService mAppService;
    private static GLSdkService mGLSdkService;
    private static DefSdkService mDefSdkService;
    private static ShadowService mShadowService;

    private PopApiServiceFactory(Protocol protocol, String appKey, String appSecret, Context appContext) {
        initPopClient(protocol, appKey, appSecret, appContext);
    }

    public static synchronized PopApiServiceFactory getInstance(Protocol protocol, String appKey, String appSecret, Context appConext) {
        return new PopApiServiceFactory(protocol, appKey, appSecret, appConext);
    }

    public synchronized SdkService getSdkService() {
        if (mSdkService == null) {
            // A proxy created here is never reset, so it stays bound to the client built by the
            // first factory.
            mSdkService = mPOPClient.getProxy(SdkService.class);
        }
        return mSdkService;
    }

    public synchronized AppService getAppService() {
        if (PopApiServiceFactory.mAppService == null) {
            PopApiServiceFactory.mAppService = mPOPClient.getProxy(AppService.class);
        }

        return PopApiServiceFactory.mAppService;
    }

    public synchronized ServerConfigService getServerConfigService() {
        if (mServerConfigService == null) {
            // Goes through getSdkService rather than the field, so the SdkService proxy is created
            // first if nothing has asked for it yet.
            mServerConfigService = new ServerConfigService(getSdkService());
        }
        return mServerConfigService;
    }

    public synchronized AlgServerConfigService getAlgServerConfigService() {
        if (mAlgServerConfigService == null) {
            mAlgServerConfigService = new AlgServerConfigService(getSdkService());
        }
        return mAlgServerConfigService;
    }

    public synchronized GLSdkService getGLSdkService() {
        if (mGLSdkService == null) {
            mGLSdkService = mPOPClient.getProxy(GLSdkService.class);
        }
        return mGLSdkService;
    }

    public synchronized DefSdkService getDefSdkService() {
        if (mDefSdkService == null) {
            mDefSdkService = mPOPClient.getProxy(DefSdkService.class);
        }
        return mDefSdkService;
    }

    public synchronized ShadowService getShadowService() {
        if (mShadowService == null) {
            mShadowService = mPOPClient.getProxy(ShadowService.class);
        }
        return mShadowService;
    }

    private void initPopClient(Protocol protocol, String appKey, String appSecret, Context appContext) {
        if (mPOPClient == null) {
            POPClientPolicy defaultPolicy = POPClientPolicy.CLIENT_POLICY;
            // The three fields below are written on the object returned by clone(), not on the
            // CLIENT_POLICY instance itself.
            POPClientPolicy initPolicy = defaultPolicy.clone();

            // Stores the enum's wire name; for example, Protocol.REST gives "rest".
            initPolicy.protocol = protocol.getProtocolName();
            initPolicy.appKey = appKey;
            initPolicy.appSecret = appSecret;

            mPOPClient = new POPClient(appContext, initPolicy);
        }
    }
}
