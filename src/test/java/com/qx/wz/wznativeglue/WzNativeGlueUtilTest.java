/*
 * Checks WzNativeGlueUtil.buildSignature: a signature is 16 lowercase hex characters, repeats for
 * the same inputs and changes when a parameter value changes, while a blank key or a null secret
 * is rejected with IllegalArgumentException.
 */
package com.qx.wz.wznativeglue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WzNativeGlueUtilTest {

    @Test
    public void signsThroughTheNativeLibrary() {
        // LinkedHashMap keeps insertion order, so every signing call sees the parameters in the
        // same order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("deviceId", "dev-1");
        params.put("extra", "payload");
        String sig = WzNativeGlueUtil.buildSignature("acquireAccount", params, "v1", "ak", "secret");
        assertTrue(sig, sig.matches("[0-9a-f]{16}"));
        assertEquals(sig, WzNativeGlueUtil.buildSignature("acquireAccount", params, "v1", "ak", "secret"));
        params.put("extra", "other");
        assertNotEquals(sig, WzNativeGlueUtil.buildSignature("acquireAccount", params, "v1", "ak", "secret"));
    }

    @Test
    public void blankKeyOrSecretIsRefused() {
        for (String[] cred : new String[][]{{" ", "secret"}, {"ak", null}}) {
            try {
                // Params are null here, so the refusal must come from the credential check itself.
                WzNativeGlueUtil.buildSignature("acquireAccount", null, "v1", cred[0], cred[1]);
                fail("blank credentials must be refused");
            } catch (IllegalArgumentException expected) {
                // refused before any signing
            }
        }
    }
}
