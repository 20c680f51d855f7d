package com.meldara.code.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meldara.communication.object.GNSSDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Handheld registration against the native stand-in store, which holds no code.
 */
@RunWith(RobolectricTestRunner.class)
public class ZHDRegisterTest {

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
        assertNull(code.deadline);
        assertEquals("18100123", code.device);
        assertEquals(DeviceType.QpadX3, code.type);
    }
}
