/*
 * Drives NtripAlgorithm against a local NtripCasterStub on a Robolectric application and checks
 * what reaches the callback: relayed RTCM bytes, status codes and error messages. Each test starts
 * the caster first, because start() reads its host and port, then waits by polling collections
 * that the algorithm's own threads fill. The callback appends into a synchronized byte stream and
 * copy-on-write lists, so the test thread can read them while the connection thread writes.
 * tearDown stops the algorithm before closing the caster, then resets shared cloud state so later
 * tests start clean.
 */
package com.qx.wz.ntrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.cyrenex.android.common.beans.WzSdkType;
import com.meldara.stubs.NtripCasterStub;
import com.qx.wz.CloudTestSupport;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.stubs.PopServerStub;
import com.qx.wz.exception.WzException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NtripAlgorithmTest {
    /**
     * Sourcetable line handed to every caster stub; the mount point it names is the one start()
     * asks for, so the two must match.
     */
    private static final String TABLE =
            "STR;RTCM32_GGB_1019;Test;RTCM 3.2;1004(1),1012(1);2;GPS+GLO;NET;CHN;31.50;121.50;1;1;stub;none;B;N;9600;\r\n";

    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Every RTCM byte relayed so far, locked on itself because the callback writes from the
     * algorithm's thread while the test thread reads.
     */
    private final ByteArrayOutputStream rtcm = new ByteArrayOutputStream();
    private NtripCasterStub caster;
    private NtripAlgorithm algorithm;

    private final NtripChangedCallback callback = new NtripChangedCallback() {
        @Override
        public void onRtcmDatachanged(NtripSnippet s) {
            synchronized (rtcm) {
                // Writes only count bytes starting at offset, not the whole backing buffer.
                rtcm.write(s.getBuffer(), s.getOffset(), s.getCount());
            }
        }

        @Override
        public void onStatusChanged(int status, String statusDesc) {
            statuses.add(status);
        }

        @Override
        public void onErrorChanged(String errorMessage, WzException e) {
            errors.add(errorMessage);
        }

        // GGA output is checked on the caster side through ggaLines(), so nothing is kept here.
        @Override
        public void getGGA(String gga) {
        }
    };

    @After
    public void tearDown() throws Exception {
        if (algorithm != null) {
            algorithm.stop();
        }
        if (caster != null) {
            caster.close();
        }
        CloudTestSupport.reset();
    }

    /**
     * Logs in as rover at position -31.5, -121.25, south and west, so GGA formatting of negative
     * coordinates is exercised; caster must already be started.
     */
    private NtripAlgorithm start(String password) {
        algorithm = new NtripAlgorithm(RuntimeEnvironment.getApplication(),
                new WzNtripSetting(caster.host(), caster.port(), "RTCM32_GGB_1019", "RTCM3", "rover", password),
                -31.5, -121.25);
        algorithm.setChangedCallback(callback);
        algorithm.start();
        return algorithm;
    }

    /**
     * Polls every 20 ms for up to 10 s and returns false on timeout instead of throwing, so
     * callers wrap it in assertTrue.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private int rtcmSize() {
        synchronized (rtcm) {
            return rtcm.size();
        }
    }

    @Test
    public void loginSendsGgaRelaysRtcmAndReconnects() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(NtripCasterStub.frame(new byte[]{0x3E, (byte) 0xD0, 0x00, 0x12, 0x34}));
        frames.write(NtripCasterStub.frame(new byte[]{0x3F, 0x40, 0x01, 0x02, 0x03, 0x04, 0x05}));
        caster = new NtripCasterStub(TABLE, "rover", "secret")
                .rtcm(new ByteArrayInputStream(frames.toByteArray())).frameIntervalMs(10).start();

        start("secret");

        // Waits for exactly the byte count of both frames, then requires the same bytes in the
        // same order.
        assertTrue(waitFor(() -> rtcmSize() == frames.size()));
        synchronized (rtcm) {
            assertArrayEquals(frames.toByteArray(), rtcm.toByteArray());
        }
        assertTrue(statuses.contains(CloudLogCode.NTRIP_ICY_200_OK.getCode()));
        String gga = caster.ggaLines().get(0);
        // -31.5 becomes 31 degrees and 0.5 × 60 = 30.000 minutes, so 3130.000,S; -121.25 becomes
        // 121 degrees and 0.25 × 60 = 15.000 minutes, so 12115.000,W.
        assertTrue(gga, gga.startsWith("$GPGGA,000001,3130.000,S,12115.000,W,1,8,"));

        // After the caster drops the link the algorithm must log in again by itself: a second
        // request arrives, the same frames come again so the total doubles, and the close status
        // is reported.
        caster.dropClients();
        assertTrue(caster.awaitRequests(2, 10_000));
        assertTrue(waitFor(() -> rtcmSize() == 2 * frames.size()));
        assertTrue(statuses.contains(CloudLogCode.NTRIP_FINILLY_CLOSE.getCode()));
    }

    @Test
    public void streamedBytesAreRecordedAsNetworkFlow() throws Exception {
        // Starts the shared POP stub, resets cloud state, then creates the data manager for id 7,
        // the id the flow totals are read back under.
        PopServerStub.shared();
        CloudTestSupport.reset();
        ChipDiffDataManager.getChipDiffDataManager(RuntimeEnvironment.getApplication(), CloudTestSupport.APP_KEY,
                CloudTestSupport.APP_SECRET, "dev-1", 7L, WzSdkType.ANDROID_RTCM_SDK);
        byte[] frame = NtripCasterStub.frame(new byte[]{0x3E, (byte) 0xD0, 0x00, 0x12, 0x34});
        caster = new NtripCasterStub(TABLE, "rover", "secret")
                .rtcm(new ByteArrayInputStream(frame)).frameIntervalMs(10).start();

        start("secret");

        assertTrue(waitFor(() -> rtcmSize() == frame.length));
        WzDBHelper db = WzDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Incoming flow must be exactly the 14 characters of the caster's reply plus the one
        // frame; outgoing must exceed one GGA line with its CR LF.
        assertEquals("ICY 200 OK\r\n\r\n".length() + frame.length, db.countFlowSize(7L, NetworkFlowType.IN.name()));
        assertTrue(db.countFlowSize(7L, NetworkFlowType.OUT.name()) > caster.ggaLines().get(0).length() + 2);
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        caster = new NtripCasterStub(TABLE, "rover", "secret").start();

        start("wrong");

        // A rejected password must give the unauthorized status and leave the RTCM stream empty.
        assertTrue(waitFor(() -> statuses.contains(CloudLogCode.NTRIP_UNAUTHORIZED.getCode())));
        assertEquals(0, rtcmSize());
    }

    @Test
    public void credentialsLongerThanOneBase64LineAreAccepted() throws Exception {
        // 60 characters, so rover: plus the password is 66 bytes and encodes to 88 Base64
        // characters, more than one 76-character MIME line; the test expects login to succeed
        // anyway.
        String password = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWX";
        caster = new NtripCasterStub(TABLE, "rover", password).start();

        start(password);

        assertTrue(waitFor(() -> statuses.contains(CloudLogCode.NTRIP_ICY_200_OK.getCode())));
        assertFalse(statuses.contains(CloudLogCode.NTRIP_UNAUTHORIZED.getCode()));
    }

    @Test
    public void runErrorReachesOnErrorChanged() throws Exception {
        caster = new NtripCasterStub(TABLE, "rover", "secret").start();
        // A null host makes the run fail; the message must reach onErrorChanged and the
        // runtime-error status must be reported.
        algorithm = new NtripAlgorithm(RuntimeEnvironment.getApplication(),
                new WzNtripSetting(null, 2101, "RTCM32_GGB_1019", "RTCM3"));
        algorithm.setChangedCallback(callback);
        algorithm.start();

        assertTrue(waitFor(() -> !errors.isEmpty()));
        assertTrue(statuses.contains(CloudLogCode.NTRIP_RUNTIME_ERROR.getCode()));
    }
}
