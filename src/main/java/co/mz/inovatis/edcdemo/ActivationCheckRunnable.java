/*
 * Runs one license check on the thread of MainActivity's handler, so the toast and the error
 * screen are shown from there. A first non-activated status only shows the status and sets
 * activationRetry; the next non-activated status while that flag is still set stops polling and
 * shows the license error.
 */
package co.mz.inovatis.edcdemo;

import android.widget.Toast;

class ActivationCheckRunnable implements Runnable {
    final ActivationPollTask task;

    ActivationCheckRunnable(ActivationPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.cloudRT.checkLicense(task.activity.activity,"EDC DEMO");
        String status = task.activity.cloudRT.getStatus(task.activity.activity,"EDC DEMO");
        if (!status.equals("ACTIVATED")) {
            if (task.activity.activationRetry) {
                task.activity.activationRetry = false;
                task.activity.activated = false;
                task.activity.stopPolling();
                // Show the license error screen:
                task.activity.swadRT.showLicenseError(task.activity.activity, true);
            } else {
                task.activity.activationRetry = true;
                Toast.makeText(task.activity.activity, status, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
