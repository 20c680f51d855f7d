/*
 * Checks services from PopApiServiceFactory against the shared PopServerStub, which records each
 * call and refuses it. setUp clears the stub's record and resets cloud state, so await() sees only
 * calls made by the current test. Tests cover how a refused config becomes a WzException and
 * uploader defaults, how track upload arguments reach the server, and that ServerConfigService
 * caches a fetched config.
 */
package com.qx.wz.pop;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.CloudTestSupport;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.dataservice.dataUploader.WzCloudLogUploader;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.local.ServerConfigService;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.SDKVersionResult;
import com.qx.wz.stubs.PopServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.qx.wz.CloudTestSupport.APP_KEY;
import static com.qx.wz.CloudTestSupport.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PopApiServiceFactoryTest {
    private PopServerStub pop;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        pop = PopServerStub.shared();
        pop.clear();
        CloudTestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.reset();
    }

    @Test
    public void configIsRefusedByTheServerAndUploadersFallBackToTheBuiltInConfig() throws Exception {
        PopApiServiceFactory factory = PopApiServiceFactory.getInstance(Protocol.REST, APP_KEY, APP_SECRET, ctx);
        try {
            // A refused config must surface as a WzException carrying
            // FAIL_TO_GET_SERVER_CONFIG_ERROR, not as a returned value.
            factory.getServerConfigService().getServerConfig("dev-1", APP_KEY, "ANDROID_RTCM_SDK");
            fail("refused config must throw");
        } catch (WzException e) {
            assertEquals(ServerErrorCode.FAIL_TO_GET_SERVER_CONFIG_ERROR.getCode(), e.getCode());
        }
        PopServerStub.Call call = pop.await("getServerConfig", 5000);
        assertNotNull(call);
        assertEquals("SdkService", call.service);
        assertEquals(APP_KEY, call.appKey);
        assertEquals(APP_SECRET, call.appSecret);
        // Recorded arguments run sdkType, appKey, deviceId, the reverse of the order passed to
        // getServerConfig; request building must keep this order.
        assertEquals(Arrays.asList("ANDROID_RTCM_SDK", APP_KEY, "dev-1"), call.args.toJavaList(String.class));
        try {
            factory.getAlgServerConfigService().getDefaultServerConfig();
            fail("refused config must throw");
        } catch (WzException e) {
            assertEquals(ServerErrorCode.FAIL_TO_GET_SERVER_CONFIG_ERROR.getCode(), e.getCode());
        }

        // Creating an uploader fills BaseDataUploader's static config; with the server refusing,
        // both upload intervals must fall back to 60 seconds. quit() follows at once because only
        // that static state is checked.
        new WzCloudLogUploader(ctx, APP_KEY, APP_SECRET, 7L, "dev-1", WzSdkType.ANDROID_RTCM_SDK).quit();
        assertEquals(60, BaseDataUploader.mServerConfig.getUploadLogSecond());
        assertEquals(60, BaseDataUploader.mServerConfig.getUploadLocationSecond());
    }

    @Test
    public void aTrackUploadReachesTheServerWithItsExtrasAndComesBackRefused() throws Exception {
        Track track = new Track(APP_KEY, "dev-1", 42L, 1000L, "ANDROID_RTCM_SDK", "v2.1.1", "Android", "15",
                "model", null, "{\"imei\":\"\"}");
        // A refused upload comes back as a Result holding the stub's REFUSED code rather than as
        // an exception.
        Result result = PopApiServiceFactory.getInstance(Protocol.REST, APP_KEY, APP_SECRET, ctx)
                .getShadowService().uploadTrack(track);
        assertEquals(PopServerStub.REFUSED, result.getCode());
        PopServerStub.Call call = pop.await("uploadTrack", 5000);
        assertNotNull(call);
        assertEquals("ShadowService", call.service);
        // Reads the first recorded argument back as a Track to check its tid and its extras JSON
        // string arrived unchanged.
        Track sent = call.args.getObject(0, Track.class);
        assertEquals(42L, sent.getTid());
        assertEquals("{\"imei\":\"\"}", sent.getExtras());
    }

    @Test
    public void aFetchedConfigIsCachedUnderItsKey() {
        ServerConfigService service = PopApiServiceFactory.getInstance(Protocol.REST, APP_KEY, APP_SECRET, ctx)
                .getServerConfigService();
        // One-element array so the anonymous class can increment the count.
        final int[] fetches = {0};
        // Behind the licence check: the service's public SdkService seam answers as an accepting server.
        service.mSdkService = new SdkService() {
            @Override
            public NtripAccountResult acquireAccount(String deviceId, String deviceType) {
                // Any account request fails the test, keeping it on the config path.
                throw new UnsupportedOperationException();
            }

            @Override
            public SDKVersionResult getServerConfig(String sdkType, String appKey, String deviceId) {
                fetches[0]++;
                SDKVersionResult r = new SDKVersionResult();
                r.setServerConfig("{\"uploadLogSecond\":30,\"userSetGGATime\":120}");
                return r;
            }
        };
        // Two identical lookups but one fetch: the second is answered from the cache for that
        // device, app key and SDK type, and still reports uploadLogSecond 30 from the fetched
        // JSON.
        service.getServerConfig("dev-cache", APP_KEY, "ANDROID_RTCM_SDK");
        assertEquals(30, service.getServerConfig("dev-cache", APP_KEY, "ANDROID_RTCM_SDK").getUploadLogSecond());
        assertEquals(1, fetches[0]);
    }
}
