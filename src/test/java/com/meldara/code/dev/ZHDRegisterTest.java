/*
 * Checks three things. With no stored registration, get and the default GNSS device are null and
 * sign throws IllegalArgumentException. A constructed block whose key cannot be read decodes as
 * unchecked and without a deadline, yet still carries its device and type. SerialPort reads
 * correctly over a regular temporary file.
 */
package com.meldara.code.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meldara.communication.object.GNSSDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Handheld registration against the native stand-in store, which holds no code.
 */
@RunWith(RobolectricTestRunner.class)
public class ZHDRegisterTest {
    /**
     * TemporaryFolder deletes the port file after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeWithoutCodeLeavesTheHandheldUnregistered() {
        assertNull(ZHDRegister.get());
        assertNull(GNSSDevice.getDefualtDevice());
        try {
            ZHDRegister.sign("123456789012345678901234");
            fail("a code was signed without a stored registration");
        } catch (IllegalArgumentException expected) {
            // no stored code to sign against
        }
    }

    @Test
    public void blockWithAKeyTheDecoderCannotReadIsUnregistered() {
        ZHDCode code = ZHDRegister.GetZhdCode(ZHDRegister.ConstructBytes("001", "18100123", "123456789012345678901234"));
        assertFalse(code.checked);
        // An unchecked code carries no deadline.
        assertNull(code.deadline);
        assertEquals("18100123", code.device);
        // The type is still set, although the check failed.
        assertEquals(DeviceType.QpadX3, code.type);
    }

    @Test
    public void serialReadTakesOnlyTheCharsAskedForAndAnEmptyPortReadsEmpty() throws Exception {
        File port = tmp.newFile("ttyS9");
        Files.write(port.toPath(), "$GPGGA,1".getBytes("US-ASCII"));
        // A regular file is opened as the port, so reads return its bytes in order.
        SerialPort serial = new SerialPort(port, 9600, 0);
        char[] head = new char[6];
        // Asked for 6 chars, read returns 6 and leaves ",1" for readExisting.
        assertEquals(6, serial.read(head, 0, 6));
        assertArrayEquals("$GPGGA".toCharArray(), head);
        assertEquals(",1", serial.readExisting());
        // Once the port is drained, readExisting gives an empty string, not null.
        assertEquals("", serial.readExisting());
        serial.close();
    }
}
