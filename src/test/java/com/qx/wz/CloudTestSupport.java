/*
 * Puts the cloud SDK's static singletons back to an empty state through reflection. Each live
 * instance is closed before its field is nulled, so that databases and registered receivers don't
 * outlive the test. runTimer drives an uploader's periodic work by advancing Robolectric's clock
 * and idling the looper of the uploader's named thread.
 */
package com.qx.wz;

import android.os.Looper;

import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.util.internal.net.NetworkManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Resets the cloud SDK's process-wide singletons between tests, and runs an uploader's timer.
 */
public final class CloudTestSupport {
    public static final String APP_KEY = "test-app-key";
    public static final String APP_SECRET = "test-app-secret";

    private CloudTestSupport() {
    }

    public static void reset() throws Exception {
        Field cd = ChipDiffDataManager.class.getDeclaredField("mChipDiffDataManager");
        cd.setAccessible(true);
        ChipDiffDataManager m = (ChipDiffDataManager) cd.get(null);
        // Closed rather than only nulled, so the next getChipDiffDataManager call builds a new
        // instance on a closed-out database.
        if (m != null) m.closeDataManager();
        nullStatics(PopApiServiceFactory.class);
        Field nm = NetworkManager.class.getDeclaredField("sManager");
        nm.setAccessible(true);
        NetworkManager n = (NetworkManager) nm.get(null);
        if (n != null) {
            // close can throw IllegalArgumentException while unregistering. The static fields are
            // nulled either way just below.
            try {
                n.close();
            } catch (IllegalArgumentException notRegistered) {
                // the receiver was already removed
            }
        }
        nullStatics(NetworkManager.class);
        Field db = WzDBHelper.class.getDeclaredField("mWzDBHelper");
        db.setAccessible(true);
        WzDBHelper h = (WzDBHelper) db.get(null);
        if (h != null) h.close();
        db.set(null, null);
        // A public static field, so it is set directly with no reflection.
        BaseDataUploader.mServerConfig = null;
    }

    private static void nullStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            // Final fields can't be set and primitive fields can't hold null, so only static,
            // non-final reference fields are cleared.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /** Moves the clock past one upload period and runs what is due on the named HandlerThread. */
    public static void runTimer(String threadName, long seconds) {
        // One second past the period, so the scheduled run is clearly due rather than landing
        // exactly on its time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds + 1));
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // Only live threads with exactly this name are idled, so tasks queued on other loopers
            // stay where they are.
            if (l.getThread().getName().equals(threadName) && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
    }
}
