/*
 * Trial code entry screen: the typed code is compared with the CloudRT's expectedCode, and a match
 * turns the trial into a real-serial activation that is saved and validated. A mismatch only shows
 * a toast, plus both values when debugMode is set. The screen closes either way.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class TrialActivationCodeActivity extends Activity { // Trial activation code entry screen
    CloudRT cloudRT;

// OnCreate:
// ---------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cloudRT = ((CloudRT)(intent.getSerializableExtra("cloudrt")));

        // Setup (buttons):
        setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_trial_activation_code"));

    } // end of create

// Clicks:
// -------
    public void onActivateNowClick(View v) {

        // Read field value:
        String paramValue = ((EditText) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "txt_activationcode"))).getText().toString();
        // An empty box becomes a single space, the same padding ActivationActivity uses for empty
        // fields.
        if ((paramValue == null || paramValue.length()==0)) paramValue = " ";

        // Validate code, turn to real serial style if valid, else show error:
        if (paramValue.equals(cloudRT.expectedCode)) {
            // With realSerial set, ActivationActivity and OptionsActivity switch from the
            // code-request layout to the serial-number layout.
            cloudRT.realSerial = true;
            cloudRT.status = "ACTIVATED";
            cloudRT.activationTime = cloudRT.currentTimeSeconds(); // Resets trial timer.
            cloudRT.useCount = 0;
            cloudRT.writeLicenseFile(cloudRT.buildLicenseData()); // Force saving of parameters first.
            cloudRT.validateLicense();
        } else {
            CloudRT.showToast("Invalid Activation Code");
            // Display status for debug:
            if (cloudRT.debugMode) {
                CloudRT.showToast(paramValue + "<>" + cloudRT.expectedCode);
                Log.d("Entered AC:",paramValue);
                Log.d("Expected AC:",cloudRT.expectedCode);
            }
        }

        finish(); // Close activation screen.
    }

    public void onActivateLaterClick(View v) {
        finish();
    }
}
