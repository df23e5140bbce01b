/*
 * Tests CloudRT against a LicenseServer on a loopback port that answers every command with a
 * refusal. Each test writes a licence through setupLicense with a string from licence(): the
 * server URL, product id 1, then a bar-separated tail. The tail holds a licence type, a number,
 * the check unit, allowed failures, a serial flag, parameter names and preset values. Status is
 * read back through a fresh CloudRT, so assertions see what was stored. AsyncTask work runs
 * inline, and answered() drains the main looper to deliver the resulting toasts.
 */
package com.dorvalix.cloudrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import co.mz.inovatis.edcdemo.MainActivity;
import co.mz.inovatis.edcdemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class CloudRTTest {
    static final String FILE = "EDC DEMO";
    LicenseServer server;
    MainActivity app;
    CloudRT cloudRT = new CloudRT();

    @Before
    public void startServerAndApp() throws IOException {
        // Port 0 lets the system pick a free port, which server.port() reads back. The product id
        // 0 enters the server's checksum.
        server = new LicenseServer(0, 0);
        // With this executor an AsyncTask's background work runs on the calling thread. The HTTP
        // round trip is therefore done when the CloudRT call returns, and only the posted results
        // are left for answered().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Robolectric.setupActivity(MainActivity.class);
        // The device id is fixed before any licence is written, since the last test shows the
        // licence is bound to it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Launching MainActivity already recorded an EpubView intent; clearing it lets screen()
        // find the activity CloudRT starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String licence(int port, String rest) {
        // For a rest of "x" this gives url||1||x; the 1 is the product id that shows up as
        // ?product=1 in serverUrl.
        return "http://127.0.0.1:" + port + "/cloudlicense.php||1||" + rest;
    }

    void setup(String rest) {
        cloudRT.setupLicense(app, FILE, licence(server.port(), rest));
    }

    <T extends android.app.Activity> T screen(Class<T> type) {
        // Fails unless the next recorded intent targets the given class, then builds and runs that
        // activity so its views can be inspected.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void answered() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupLicenseWritesAnUnactivatedLicence() {
        // Before any setupLicense there is no stored licence, so the status is NOSETUP.
        assertEquals("NOSETUP", cloudRT.getStatus(app, FILE));
        setup("None|10|DAY|3|0||");
        CloudRT loaded = new CloudRT();
        // With serial flag 0, the reloaded serial number is the device id.
        assertEquals("UNACTIVATED", loaded.checkStatus(app, FILE));
        assertEquals(CloudRT.getDeviceIdString(), loaded.serialNumber);
        assertEquals(licence(server.port(), "").split("\\|")[0] + "?product=1", loaded.serverUrl);

        // Serial flag 1 instead gives a 10-character serial that differs from the device id.
        setup("None|10|DAY|3|1||");
        loaded.getStatus(app, FILE);
        assertNotEquals(CloudRT.getDeviceIdString(), loaded.serialNumber);
        assertEquals(10, loaded.serialNumber.length());
    }

    @Test
    public void checkLicenseOpensTheActivationScreenWhenUnactivated() {
        setup("None|10|DAY|3|0||");
        cloudRT.checkLicense(app, FILE);
        assertEquals("Activation", screen(ActivationActivity.class).getTitle().toString());
    }

    @Test
    public void activationScreenSendsTheRequestAndShowsTheRefusal() {
        // These names and presets give a filled, locked name field and a filled but editable email
        // field. The serial field and the two parameters are found by ids 0, 1 and 2.
        setup("None|10|DAY|3|0|Name,Email|$Bob;bob@example.com");
        cloudRT.checkLicense(app, FILE);
        ActivationActivity activation = screen(ActivationActivity.class);
        EditText serial = activation.findViewById(0), name = activation.findViewById(1), email = activation.findViewById(2);
        assertEquals("Bob", name.getText().toString());
        assertFalse(name.isEnabled());
        assertEquals("bob@example.com", email.getText().toString());
        assertTrue(email.isEnabled());

        serial.setText("12345678");
        // The server refuses the serial, so the refusal toast shows, the stored status becomes
        // NOTFOUND and the screen closes.
        activation.onActivateNowClick(null);
        answered();
        assertEquals("Serial Number is not valid for this application.", ShadowToast.getTextOfLatestToast());
        assertEquals("NOTFOUND", new CloudRT().getStatus(app, FILE));
        assertTrue(activation.isFinishing());

        setup("None|10|DAY|3|0||");
        cloudRT.checkLicense(app, FILE);
        activation = screen(ActivationActivity.class);
        activation.onActivateLaterClick(null);
        assertTrue(activation.isFinishing());
        assertEquals("UNACTIVATED", new CloudRT().getStatus(app, FILE));

        // A TrialToProductDays licence turns the screen into a code request, with Email as the
        // label of the first row.
        setup("TrialToProductDays|10|DAY|3|0|Email|");
        cloudRT.checkLicense(app, FILE);
        activation = screen(ActivationActivity.class);
        assertEquals("Request Activation Code", activation.getTitle().toString());
        assertEquals("Email", ((TextView) ((TableRow) activation.findViewById(0).getParent()).getChildAt(0)).getText().toString());
    }

    @Test
    public void optionsScreenShowsTheLicenceAndTheButtonsItsStatusAllows() {
        setup("None|10|DAY|3|0||");
        // The comma list names the options that may appear. With the status UNACTIVATED only
        // Activate shows, and the other four buttons are gone.
        cloudRT.openOptions(app, FILE, "requestnumber,status,activate,release,restore");
        OptionsActivity options = screen(OptionsActivity.class);
        // While unactivated, SN shows ?, and RN shows the serial number followed by the status.
        assertEquals("SN: ?", ((TextView) options.findViewById(R.id.labelSN)).getText().toString());
        assertEquals("RN: " + cloudRT.serialNumber + " UNACTIVATED", ((TextView) options.findViewById(R.id.labelRN)).getText().toString());
        assertEquals("Activate", ((TextView) options.findViewById(R.id.btnActivate)).getText().toString());
        assertEquals(View.VISIBLE, options.findViewById(R.id.btnActivate).getVisibility());
        for (int gone : new int[] {R.id.btnEnterActivation, R.id.btnRelease, R.id.btnRestore, R.id.btnReset})
            assertEquals(View.GONE, options.findViewById(gone).getVisibility());
        options.findViewById(R.id.btnActivate).performClick();
        assertTrue(options.isFinishing());
        screen(ActivationActivity.class);

        // With an empty list the screen still opens, and Cancel closes it.
        cloudRT.openOptions(app, FILE, "");
        options = screen(OptionsActivity.class);
        options.onCancelClick(null);
        assertTrue(options.isFinishing());
    }

    @Test
    public void trialActivationCodeScreenRefusesAWrongCode() {
        setup("TrialToProductDays|10|DAY|3|0|Email|");
        cloudRT.openOptions(app, FILE, "");
        // The trial path runs Options, then Enter Activation, then the code screen.
        screen(OptionsActivity.class).onEnterActivationClick(null);
        TrialActivationCodeActivity trial = screen(TrialActivationCodeActivity.class);
        ((EditText) trial.findViewById(R.id.txt_activationcode)).setText("WRONG");
        trial.onActivateNowClick(null);
        assertEquals("Invalid Activation Code", ShadowToast.getTextOfLatestToast());
        assertTrue(trial.isFinishing());
        assertEquals("UNACTIVATED", new CloudRT().getStatus(app, FILE));
    }

    @Test
    public void releaseRestoreAndResetNeedAnActivationAndHandleTheRefusal() {
        setup("None|10|DAY|3|0||");
        // Without an activation code none of the three commands goes out; each shows Not
        // Activated, three toasts in all.
        cloudRT.releaseLicense();
        cloudRT.restoreLicense();
        cloudRT.resetLicense();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Not Activated", ShadowToast.getTextOfLatestToast());

        // Once a code is set, the server answers Release and Restore with -2 and Reset with -15.
        // CloudRT shows these as Command Failed and Reset Failed, and the status stays
        // UNACTIVATED.
        cloudRT.activationCode = "12345678";
        cloudRT.releaseLicense();
        answered();
        assertEquals("Command Failed", ShadowToast.getTextOfLatestToast());
        cloudRT.restoreLicense();
        answered();
        assertEquals("Command Failed", ShadowToast.getTextOfLatestToast());
        cloudRT.resetLicense();
        answered();
        assertEquals("Reset Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("UNACTIVATED", new CloudRT().getStatus(app, FILE));
    }

    @Test
    public void validationRefusalSetsTheStatusAndNoServerIsACommunicationError() throws IOException {
        setup("None|10|DAY|3|0||");
        cloudRT.validateLicense();
        answered();
        assertEquals("NOTFOUND", new CloudRT().getStatus(app, FILE));

        // A reply with the wrong field count is a failure. With 3 failures allowed, the status is
        // still not NOCONNECTION after three and becomes NOCONNECTION on the fourth, which is
        // stored.
        for (int failure = 1; failure <= 4; failure++) {
            assertNotEquals("NOCONNECTION", cloudRT.status);
            cloudRT.handleValidateResponse("wrong;shape");
        }
        assertEquals("NOCONNECTION", new CloudRT().getStatus(app, FILE));

        int closedPort;
        // Opening and closing a socket yields a port nothing listens on, so the request cannot
        // connect and CloudRT shows Communication Error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        cloudRT.setupLicense(app, FILE, licence(closedPort, "None|10|DAY|3|0||"));
        cloudRT.validateLicense();
        answered();
        assertEquals("Communication Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceExpiresOnceItsLimitHasPassed() {
        setup("TrialToSubscriptionDays|1|DAY|3|0||");
        cloudRT.status = "ACTIVATED";
        // The limit is 1 DAY and activation lies 172800 seconds (two days) back, so updateExpiry
        // stores EXPIRED.
        cloudRT.activationTime = cloudRT.currentTimeSeconds() - 2 * 86400;
        cloudRT.updateExpiry();
        assertEquals("EXPIRED", new CloudRT().getStatus(app, FILE));
    }

    @Test
    public void checksumAndTheLicenceFileBoundToTheDevice() {
        CloudRT check = new CloudRT();
        check.serialNumber = "1234567890";
        check.productId = "5";
        check.requestId = "1000000000";
        // Worked checksum: product 5, plus 890 squared (792100), plus request 1000000000 gives
        // 1000792105, which passes; a sum one higher fails.
        assertTrue(check.verifyChecksum(Long.toString(5 + 890 * 890 + 1000000000L)));
        assertFalse(check.verifyChecksum(Long.toString(6 + 890 * 890 + 1000000000L)));
        // urlEncode drops the & and the comma and writes the space as %20.
        assertEquals("abc%20d", CloudRT.urlEncode("a&b,c d"));

        setup("Subscription|30|WEEK|5|0|Name|Bob");
        CloudRT loaded = new CloudRT();
        loaded.loadLicenseData(app, FILE);
        // Loading the file back yields the same licence data string and the same parsed fields.
        assertEquals(cloudRT.buildLicenseData(), loaded.buildLicenseData());
        assertEquals("Bob", loaded.parameterValues);
        assertEquals("WEEK", loaded.checkMode);
        assertEquals(5, loaded.maxFailures);

        // Under a new ANDROID_ID a fresh CloudRT no longer accepts the stored licence and reports
        // NOSETUP.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        assertEquals("NOSETUP", new CloudRT().getStatus(app, FILE));
    }
}
