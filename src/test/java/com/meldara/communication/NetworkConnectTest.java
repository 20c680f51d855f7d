/*
 * Runs the account login on a Robolectric activity against a local account server on the port it
 * reports, and checks the callback's result, the progress dialog's messages, the request codes the
 * server recorded, the returned socket and the stored id. Each test builds a NetworkConnect from a
 * DeviceInfo made by account, then hands it to run. run starts the login and pumps the main looper
 * until the callback fires. A new server is started before each test and closed after it, so the
 * request list starts fresh every time.
 */
package com.meldara.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meldara.stubs.AccountServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The account login with its progress dialog (issue 9), against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectTest {
    private static final String ID = "0961234";
    private AccountServerStub server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The success test logs in with the password given here and the refusal test with a
        // different one; account always sends ID, so only the password differs.
        server = new AccountServerStub(ID, ID, "s3cret").start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes the server after every test, whether it passed or failed, so the next setUp can
        // start a fresh one.
        server.close();
    }

    @Test
    public void loginShowsEachStepInTheDialogAndKeepsTheSettings() throws Exception {
        // Null means no result yet; run polls this until the callback stores TRUE or FALSE.
        AtomicReference<Boolean> result = new AtomicReference<>();
        NetworkConnect connect = new NetworkConnect(activity, account("s3cret"));
        List<String> messages = run(connect, result);

        assertEquals(Boolean.TRUE, result.get());
        assertEquals(Arrays.asList(activity.getString(R.string.communication_wait_to_log_in),
                activity.getString(R.string.communication_wait_to_check_is_online),
                activity.getString(R.string.communication_wait_to_check_user_and_password)), messages);
        // The same two request codes arrive in this order whether the login succeeds or is
        // refused.
        assertEquals(Arrays.asList("NC", "NL"), server.requests());
        // A successful login keeps its socket open for the caller, so the test closes it itself
        // below.
        assertTrue(connect.getSocket().isOpen());
        assertEquals(ID, PreferenceManager.getDefaultSharedPreferences(activity).getString("key_id", null));
        connect.getSocket().close();
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        NetworkConnect connect = new NetworkConnect(activity, account("guess"));
        run(connect, result);

        assertEquals(Boolean.FALSE, result.get());
        assertEquals(Arrays.asList("NC", "NL"), server.requests());
        // A refused login leaves no socket, and key_id is never written to the default
        // preferences.
        assertNull(connect.getSocket());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("key_id", null));
    }

    private DeviceInfo account(String password) {
        DeviceInfo info = new DeviceInfo();
        info.setAddress("127.0.0.1");
        info.setPort(server.port());
        info.setId(ID);
        info.setPassword(password);
        return info;
    }

    /** Starts the login and runs the main looper task by task; returns the dialog's messages in order. */
    private static List<String> run(NetworkConnect connect, AtomicReference<Boolean> result) throws InterruptedException {
        connect.start(result::set);
        List<String> messages = new ArrayList<>();
        // Ten-second bound, so a login that never calls back ends the loop instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 10000;
        ProgressDialog dialog = null;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Background work posts to the main looper, so an idle looper only means nothing has
            // arrived yet; sleep briefly and check again rather than spin.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Runs a single task so every message the dialog shows in between can be seen; idling
            // all at once would leave only the last one.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The first task run is expected to have shown the dialog; it is looked up once and
            // reused.
            if (dialog == null) {
                dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
            }
            CharSequence m = shadowOf(dialog).getMessage();
            // Adds a message only if it is non-empty and differs from the last one kept, so tasks
            // that leave it unchanged add no duplicates; log_in, log_in, is_online is kept as two
            // entries.
            if (m != null && m.length() > 0 && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(m.toString()))) {
                messages.add(m.toString());
            }
        }
        // Runs whatever is still queued, such as a dismissal posted with the result, before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return messages;
    }
}
