/*
 * Feeds BleDataAnalyze NMEA sentences and $$VB station frames in pieces and checks what it parses.
 * The checks cover the GGA latitude and satellite count in getResult, the ReceiverInfo posted to
 * the handler and the device time stored in CommManager. They also cover the ZDA date carried into
 * a later GGA, and the start and stop of the watchdog thread. Handler messages are collected in
 * received under their arg2, and the main looper is idled before asserting so that posted messages
 * are delivered. tearDown stops the parser and resets the static CommManager.deviceTime, so the
 * next test starts clean.
 */
package com.meldara.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The BLE Qbox parser fed in BLE-sized chunks (20 bytes or less), as BleConnection delivers them. */
@RunWith(RobolectricTestRunner.class)
public class BleDataAnalyzeTest {

    private final BleDataAnalyze analyze = new BleDataAnalyze();
    /**
     * Maps each message's arg2 to its obj; a later message with the same arg2 overwrites the
     * earlier one.
     */
    private final Map<Integer, Object> received = new HashMap<Integer, Object>();

    @After
    public void tearDown() {
        analyze.stop();
        CommManager.deviceTime = new Date(0L);
    }

    private static byte[] gga() {
        // By NMEA ddmm.mmmm, latitude 3112.0000 N is 31 degrees 12 minutes, which is 31.2 degrees;
        // the sentence reports 12 satellites used.
        return nmea("GPGGA,123456.00,3112.0000,N,12130.0000,E,4,12,0.8,10.0,M,5.0,M,1.0,0001");
    }

    private static byte[] nmea(String body) {
        // Builds the NMEA checksum: the XOR of every character between $ and *, written as two
        // uppercase hex digits and followed by CR LF.
        int x = 0;
        for (char c : body.toCharArray())
            x ^= c;
        return String.format("$%s*%02X\r\n", body, x).getBytes(StandardCharsets.US_ASCII);
    }

    /** A $$VB station frame: serial, end date 2020-01-02, connected flag, QBOX5. */
    private static byte[] stationFrame() {
        // A 55-byte frame; bytes 2 to 53 are XORed into byte 54, which serves as the checksum.
        byte[] f = new byte[55];
        f[0] = '$';
        f[1] = '$';
        f[2] = 'V';
        f[3] = 'B';
        f[4] = 48;
        // The serial fills bytes 6 to 13.
        System.arraycopy("QB123456".getBytes(StandardCharsets.US_ASCII), 0, f, 6, 8);
        f[14] = 20;
        f[15] = 20;
        f[16] = 1;
        f[17] = 2;
        f[18] = 1;
        f[21] = 16;
        byte x = 0;
        // Starts at 2, so the leading $$ is not part of the checksum.
        for (int i = 2; i < 54; i++)
            x ^= f[i];
        f[54] = x;
        return f;
    }

    /**
     * Splits the data into 20-byte pieces with a shorter last piece; 55 bytes, for example, become
     * 20, 20 and 15.
     */
    private void feedInChunks(byte[] data) {
        for (int i = 0; i < data.length; i += 20)
            analyze.feedBytes(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
    }

    @Test
    public void chunksEndingInsideSentencesAndHeadersAreParsed() {
        analyze.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.put(msg.arg2, msg.obj);
            }
        });
        analyze.start();

        // A sentence followed only by its line end.
        feedInChunks(gga());
        // A station frame whose chunks end right after '$' and inside the header.
        byte[] frame = stationFrame();
        // The parser must hold these 5 bytes until the rest of the frame arrives.
        analyze.feedBytes(Arrays.copyOfRange(frame, 0, 1));
        analyze.feedBytes(Arrays.copyOfRange(frame, 1, 5));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(frame, 5, frame.length - 5);
        rest.write('\r');
        rest.write('\n');
        feedInChunks(rest.toByteArray());
        // Runs the messages queued on the main looper; without this, received would stay empty.
        shadowOf(Looper.getMainLooper()).idle();

        // B is stored in radians.
        assertEquals(Math.toRadians(31.2), analyze.getResult().getGpsPoint().value.B, 1e-12);
        assertEquals(12, analyze.getResult().getGpsPoint().value.UsedSats);
        ReceiverInfo info = (ReceiverInfo) received.get(31103);
        assertNotNull(info);
        assertEquals("QB123456", info.getSerial());
        // The deprecated Date constructor counts years from 1900 and months from 0; the time is
        // the last second of the day.
        assertEquals(new Date(120, 0, 2, 23, 59, 59), info.getTime());
        // The same time is also written to the static CommManager.deviceTime, which tearDown
        // resets.
        assertEquals(info.getTime(), CommManager.deviceTime);
        assertTrue(received.containsKey(31106) || received.containsKey(31107));
    }

    @Test
    public void twoSentencesInOneFeedAreBothParsed() {
        analyze.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.put(msg.arg2, msg.obj);
            }
        });
        analyze.start();

        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.writeBytes(nmea("GNZDA,123456.00,02,01,2020,00,00"));
        both.writeBytes(gga());
        // Both sentences arrive in one call, so the parser must find the second one after the
        // first one's line end.
        analyze.feedBytes(both.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.containsKey(31110));
        // the GGA takes its date from the ZDA before it
        assertEquals(new Date(120, 0, 2, 12, 34, 56), analyze.getResult().getGpsPoint().value.Utc);
        assertEquals(Math.toRadians(31.2), analyze.getResult().getGpsPoint().value.B, 1e-12);
    }

    /**
     * Counts live threads whose stack holds a frame from a nested class of BleDataAnalyze; the
     * break ensures each thread is counted once.
     */
    private static int watchdogs() {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement s : e.getValue())
                if (s.getClassName().startsWith(BleDataAnalyze.class.getName() + "$") && e.getKey().isAlive()) {
                    n++;
                    break;
                }
        return n;
    }

    @Test
    public void startRunsTheWatchdogAndStopEndsIt() throws InterruptedException {
        analyze.start();
        // Polls for up to 2 seconds, because the thread does not appear at once.
        long end = System.currentTimeMillis() + 2000;
        while (watchdogs() == 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // Exactly one: start launches a single watchdog.
        assertEquals(1, watchdogs());
        analyze.stop();
        end = System.currentTimeMillis() + 2000;
        // Stopping is not immediate either, so the test waits up to 2 seconds for the thread to
        // end.
        while (watchdogs() > 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(0, watchdogs());
    }
}
