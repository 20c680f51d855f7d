/*
 * Checks UTDevice: the generated utdid is 24 characters and stays the same across calls, and both
 * the blocking and the asynchronous aid requests go to an AidServiceStub named through the
 * device.id.aid.url property and come back null. tearDown clears that property.
 */
package com.ut.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldara.stubs.AidServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UTDeviceTest {

    @After
    public void tearDown() {
        System.clearProperty("device.id.aid.url");
    }

    @Test
    public void utdidIsKeptAndTheAidIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String utdid = UTDevice.getUtdid(context);
        assertEquals(24, utdid.length());
        assertEquals(utdid, UTDevice.getUtdid(context));

        try (AidServiceStub service = new AidServiceStub()) {
            System.setProperty("device.id.aid.url", service.url());
            // The stub refuses, so the aid is null, but its one recorded request must carry the
            // app key and the utdid read earlier.
            assertNull(UTDevice.getAid("app-key", "auth-code", context));
            assertEquals(1, service.requests.size());
            assertEquals("app-key", service.requests.get(0).get("appKey"));
            assertEquals(utdid, service.requests.get(0).get("utdid"));

            CountDownLatch done = new CountDownLatch(1);
            // Starts as unset so a callback that never runs is told apart from one that delivers
            // null.
            AtomicReference<String> aid = new AtomicReference<>("unset");
            UTDevice.getAidAsync("app-key", "auth-code", context, a -> {
                aid.set(a);
                done.countDown();
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNull(aid.get());
            // The async call makes its own second request instead of reusing the first result.
            assertEquals(2, service.requests.size());
        }
    }
}
