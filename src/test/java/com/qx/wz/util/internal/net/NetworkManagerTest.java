/*
 * Checks that NetworkManager passes connectivity broadcasts on to registered callbacks and
 * tolerates repeated unregistering. Robolectric's ConnectivityManager shadow supplies the active
 * network, a CONNECTIVITY_ACTION broadcast announces the change, and idling the main looper lets
 * the receiver run before the queue is polled.
 */
package com.qx.wz.util.internal.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qx.wz.CloudTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.reset();
    }

    @Test
    public void callbacksHearConnectivityChanges() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Values heard by the callback queue here; poll returns null after its timeout, failing
        // the equality check.
        final LinkedBlockingQueue<Boolean> heard = new LinkedBlockingQueue<>();
        NetworkManager.init(ctx);
        NetworkManager.getIntance().registerCallback(heard::add);

        // Disconnected Wi-Fi must give the callback false and make isNetworkAvailable false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, heard.poll(5, TimeUnit.SECONDS));
        assertFalse(NetworkManager.getIntance().isNetworkAvailable());

        // The same network now connected; the next value heard must be true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unregisteringTheLastCallbackTwiceDoesNotThrow() throws Exception {
        NetworkManager.init(RuntimeEnvironment.getApplication());
        NetworkChangedCallback callback = available -> { };
        NetworkManager.getIntance().registerCallback(callback);
        NetworkManager.getIntance().unregisterCallback(callback);
        // The second call finds the callback already gone and must simply return.
        NetworkManager.getIntance().unregisterCallback(callback);
    }
}
