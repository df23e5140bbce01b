/*
 * Entry activity that opens the packaged SWAD file through SwadRT, optionally behind a CloudRT
 * license. onCreate prepares the license, running first-time setup while the status is NOSETUP,
 * then calls onStartClick, which opens the file only when the license is ACTIVATED or no license
 * is required. With polling enabled, startPolling schedules ActivationPollTask, whose runnable
 * reads and writes the activated and activationRetry flags and calls stopPolling. onResume
 * restarts or stops the timer from those same flags.
 */
package co.mz.inovatis.edcdemo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dorvalix.cloudrt.CloudRT;
import com.dorvalix.swadrt.SwadRT;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    SwadRT swadRT=null;
    CloudRT cloudRT;
    /**
     * Recreated by every startPolling because a cancelled java.util.Timer cannot schedule again;
     * null means no poll is running.
     */
    Timer pollTimer;
    TimerTask pollTask;
    // Menu constants.
    private static final int MENU_EXIT = Menu.FIRST;

    Boolean licenseRequired=false;
    Boolean pollEnabled = false;
    Boolean activated=false;
    Boolean activationRetry=false;
    /**
     * Context the poll runnable passes to CloudRT and SwadRT; it is set in onStartClick, which
     * runs before any polling can start.
     */
    Context activity;

    final Handler handler = new Handler();

    public MainActivity() {

    }

    public void createPollTask() {
        pollTask = new ActivationPollTask(this);
    }

    public void startPolling() {
        pollTimer = new Timer();
        // Timer ticks run on the timer's background thread, which is why the task only posts work
        // to handler.
        createPollTask();
        pollTimer.schedule(pollTask, 9000, 60000); // Poll after initial 9 seconds, then poll every 1 minutes.
    }

    /**
     * Does nothing when no timer exists, so onResume and the poll runnable can both call it
     * repeatedly.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        swadRT = new SwadRT();

        if (licenseRequired) {
            cloudRT = new CloudRT();
            // Setup and the first check run only while the stored status is NOSETUP.
            if (cloudRT.getStatus(MainActivity.this,"EDC DEMO").equals("NOSETUP")) {
                cloudRT.setupLicense(MainActivity.this,"EDC DEMO","http://www.safeactivation.com/cloudlicense.php||1||None|10|DAY|3|0|");
                cloudRT.checkLicense(MainActivity.this,"EDC DEMO");
            }
        }

        // Only on a fresh launch; when the activity is recreated with saved state, the file is not
        // reopened automatically.
        if (savedInstanceState == null) onStartClick(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_EXIT, 1, "Quit App");
        return true;
    }

    public void onLicenseClick(View v) {
        if (licenseRequired)
            cloudRT.openOptions(MainActivity.this,"EDC DEMO","requestnumber,status,activate,release,restore");
        else Toast.makeText(this, "No activation required.", Toast.LENGTH_LONG).show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case MENU_EXIT:
                // finishAffinity needs API 16 (Jelly Bean), so older versions finish this activity
                // and end the process instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    finish();
                    System.exit(0);
                } else {
                    finishAffinity();
                }
                break;
            default:
                break;
        }

        // Reached after the switch for every item, MENU_EXIT included; the settings item is
        // consumed here and everything else goes to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
        if (pollEnabled) {
            // Polling resumes only for a license confirmed active with no pending retry; otherwise
            // any leftover timer is cancelled.
            if (activated && !activationRetry) {
                startPolling();
            } else stopPolling();
        }
    }

    public void onStartClick(View v) {

        activity = MainActivity.this;
        if (licenseRequired) {
            // Any other status, NOSETUP included, leaves the file closed and asks the user to use
            // the License button.
            if (cloudRT.getStatus(MainActivity.this,"EDC DEMO").equals("ACTIVATED")) {
                activated = true;
                // Clearing the retry flag gives the poll runnable one warning again before it
                // shows the error screen.
                activationRetry = false;
                if (pollEnabled) {
                    startPolling();
                }
                swadRT.open(MainActivity.this, "EDC DEMO.swad", true, false);
            } else {
                Toast.makeText(this, "Click License to activate.", Toast.LENGTH_LONG).show();
            }
        } else {
            swadRT.open(MainActivity.this, "EDC DEMO.swad", true, false);
        }
    }
}
