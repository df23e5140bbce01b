/*
 * Options screen whose buttons are shown or hidden from two inputs: the comma-separated option
 * keywords in the "data" extra and the state of the CloudRT in the "cloudrt" extra. A button stays
 * visible only when its keyword is listed and the license state fits. Every click delegates to a
 * single CloudRT method and closes the screen. With the list MainActivity passes, the Reset and
 * Enter Activation Code buttons never appear, because their keywords are absent.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OptionsActivity extends Activity { // Options screen
    CloudRT cloudRT;

// OnCreate:
// ---------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cloudRT = ((CloudRT)(intent.getSerializableExtra("cloudrt")));
        String lockedOnOptions = intent.getStringExtra("data");

        // Setup (screen):
        setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_options"));

        // Initial visibility of controls / display configuration:

        boolean trialStyle = cloudRT.licenseType.equals("TrialToProductDays") || cloudRT.licenseType.equals("TrialToProductHours") || cloudRT.licenseType.equals("TrialToProductMinutes") || cloudRT.licenseType.equals("TrialToSubscriptionDays");
        // A code containing '@' hides Release and Reset, and for trials it can keep Activate
        // visible.
        boolean emailStyle = CloudRT.findPosition("@",cloudRT.activationCode)>0; // <=0 means no "@" in the code.

        // labelSN:
        String serialNo = "SN: "+cloudRT.activationCode;
        String reqNo = "";
        int lockedon = CloudRT.findPosition("requestnumber",lockedOnOptions);
        // Example: with both keywords listed, serial number 123 and status ACTIVATED, labelRN
        // reads "RN: 123 ACTIVATED"; with only "status" listed it shows just the status.
        if (lockedon>0) reqNo = "RN: "+cloudRT.serialNumber+" ";
        lockedon = CloudRT.findPosition("status",lockedOnOptions);
        if (lockedon>0) reqNo = reqNo+cloudRT.status;
        ((TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelSN"))).setText(serialNo);
        ((TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelRN"))).setText(reqNo);

        boolean visible = false;
        String caption = "";
        lockedon = CloudRT.findPosition("activate",lockedOnOptions);
        if (lockedon>0 && cloudRT.status.equals("UNACTIVATED")) {
            visible = true;
            caption = (trialStyle && !cloudRT.realSerial) ? "Request Activation Code" : "Activate";
        }
        // A second rule on top of the first: a trial holding an '@' code keeps Activate visible,
        // captioned plainly, even once its status is no longer UNACTIVATED.
        if (lockedon>0 && trialStyle && emailStyle && !cloudRT.status.equals("UNACTIVATED")) {
            visible = true;
            caption = "Activate";
        }
        // Buttons:
        Button button = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnActivate"));
        // The caption is set even when the button is then hidden; an empty caption only happens on
        // the hidden path.
        button.setText(caption);
        if (!visible) button.setVisibility(View.GONE);

        visible = false;
        lockedon = CloudRT.findPosition("enteractivationcode", lockedOnOptions);
        // A code equal to "?" hides this button, as it also hides Reset below.
        if (lockedon>0 && !cloudRT.realSerial && !cloudRT.activationCode.equals("?") && cloudRT.status.equals("UNACTIVATED")) {
            visible = true;
        }
        button = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnEnterActivation"));
        if (!visible) button.setVisibility(View.GONE);

        visible = false;
        lockedon = CloudRT.findPosition("release",lockedOnOptions);
        if (lockedon>0 && cloudRT.status.equals("ACTIVATED") && !emailStyle) visible = true;
        button = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnRelease"));
        if (!visible) button.setVisibility(View.GONE);

        visible = false;
        lockedon = CloudRT.findPosition("restore",lockedOnOptions);
        if (lockedon>0 && cloudRT.status.equals("BLOCKED")) visible = true;
        button = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnRestore"));
        if (!visible) button.setVisibility(View.GONE);

        visible = false;
        lockedon = CloudRT.findPosition("reset",lockedOnOptions);
        if (lockedon>0 && !cloudRT.activationCode.equals("?") && !emailStyle) visible = true;
        button = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnReset"));
        if (!visible) button.setVisibility(View.GONE);

    } // end of create

// Clicks:
// -------
    public void onActivateClick(View v) {
        // Each click handler makes one CloudRT call and then closes this screen; Cancel only
        // closes it.
        cloudRT.launchActivation();
        finish();
    }

    public void onEnterActivationClick(View v) {
        cloudRT.launchTrialActivity();
        finish();
    }

    public void onReleaseClick(View v) {
        cloudRT.releaseLicense();
        finish();
    }

    public void onRestoreClick(View v) {
        cloudRT.restoreLicense();
        finish();
    }

    public void onResetClick(View v) {
        cloudRT.resetLicense();
        finish();
    }

    public void onCancelClick(View v) {
        finish();
    }

}
