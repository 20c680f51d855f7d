/*
 * Checks that debug message events posted on PopEventBus reach the DebugLogData buffer. A repeated
 * message must merge into one entry carrying both timestamps, and a thrown exception must be
 * logged with its class and text. Events of another type must be ignored, and MessageEventFactory
 * must hand back released events with their fields cleared.
 */
package com.cyrenex.android.common.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopEventBusTest {

    @Test
    public void debugEventsReachTheLogBuffer() {
        DebugLogData log = DebugLogData.getDefault();
        // Filters keep messages posted by other code out of the counts below.
        log.frush("first line", "boom");
        // Counted before posting, so only the entries this test adds are compared.
        int before = log.getSize();

        PopEventBus.debug("first line");
        PopEventBus.debug("first line");
        PopEventBus.debug("boom", new IllegalStateException("bad state"));
        PopEventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_LOG_UPLOAD, "first line"));
        // Filtering again after posting brings the new entries into getSize and getData.
        log.frush("first line", "boom");

        // The repeated message is merged into one entry; the other type is ignored.
        assertEquals(before + 2, log.getSize());
        String repeated = log.getData(before);
        assertTrue(repeated, repeated.endsWith(": first line\n"));
        // Splitting on the hh:mm:ss pattern yields one more part than there are matches, so 2
        // means two timestamps in the merged entry.
        assertEquals(2, repeated.split("\\d\\d:\\d\\d:\\d\\d", -1).length - 1);
        String thrown = log.getData(before + 1);
        assertTrue(thrown, thrown.contains("boom") && thrown.contains("IllegalStateException: bad state"));

        // A narrower filter keeps only matching lines.
        log.frush("boom", "boom");
        for (int i = 0; i < log.getSize(); i++) {
            assertTrue(log.getData(i).contains("boom"));
        }
        // Ends with empty filters, so later tests do not start under this test's filter.
        log.frush("", "");
    }

    @Test
    public void factoryEventsArePooledAndCleared() {
        DebugLogData log = DebugLogData.getDefault();
        log.frush("pooled", "pooled");
        MessageEvent me = MessageEventFactory.obtain(MessageEvent.TYPE_DEBUG, "pooled message");
        PopEventBus.getDefault().post(me);
        log.frush("pooled", "pooled");
        assertTrue(log.getData(log.getSize() - 1).endsWith(": pooled message"));

        MessageEventFactory.release(me);
        MessageEvent again = MessageEventFactory.obtain(new Object());
        // Obtaining right after a release hands back the same instance, whatever the argument.
        assertSame(me, again);
        // Release reset the type to 0 and the message to null.
        assertEquals(0, again.getType());
        assertNull(again.getMessage());
        log.frush("", "");
    }
}
