/*
 * Builds the activation form at runtime from the CloudRT passed in the intent, then saves the
 * entered values and starts activation. onCreate adds one table row per comma-separated parameter
 * name. Each row is prefilled from the semicolon-separated parameterValues and can be locked by a
 * '$' entry in extraData. A leading serial-number row is added unless the license is a trial still
 * waiting for an activation code. Each EditText gets a small integer id equal to its row position,
 * and onActivateNowClick reads the fields back by those ids with the same offset rule, so both
 * methods must agree on row order.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivationActivity extends Activity { // Activation screen
    CloudRT cloudRT;

// OnCreate:
// ---------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cloudRT = ((CloudRT)(intent.getSerializableExtra("cloudrt")));

        // Setup (buttons):
        setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_activation"));

        // Build and display the additional parameters:
        // --------------------------------------------

        String[] paramNames = cloudRT.parameterNames.split(",");
        String[] paramValues;
        String paramValue;
        int paramCount=paramNames.length, paramValueCount;
        // The -1 limit keeps trailing empty entries, so a list ending in ';' still yields one
        // entry per field and the count comparisons below hold.
        String[] extraValues = cloudRT.extraData.split(";",-1);
        int extraValueCount = extraValues.length;

        boolean trialStyle = cloudRT.licenseType.equals("TrialToProductDays") || cloudRT.licenseType.equals("TrialToProductHours") || cloudRT.licenseType.equals("TrialToProductMinutes") || cloudRT.licenseType.equals("TrialToSubscriptionDays");

        TextView labelMessage = (TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelMessage"));
        // Only a trial that has not yet received a real serial keeps the explanatory message and
        // the request title.
        if (!(trialStyle && !cloudRT.realSerial)) {
            this.setTitle("Activation");
            labelMessage.setVisibility(View.GONE);
        } else this.setTitle("Request Activation Code");

        boolean disabled,passwordStyle;
        String extraData;
        int offset;

        paramValues = cloudRT.parameterValues.split(";",-1);
        paramValueCount = paramValues.length;
        // Setup serial number (not displayed for trial style):
        // ----------------------------------------------------
        TableLayout table = (TableLayout) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "TableLayout01"));
        table.setColumnStretchable(1,true);
        table.setColumnShrinkable(1,true);
        if (!(trialStyle && !cloudRT.realSerial)) {
            // One extra entry beyond the parameter count holds the serial number's prefill.
            // Example: names "Name,Email" and extraData "$a;;$S1" give three entries against two
            // names, so the serial row shows S1, locked, with the '$' stripped.
            passwordStyle = extraValueCount > paramCount;
            if (passwordStyle) {
                extraData = extraValues[(extraValueCount-1)];
                if (extraData.equals("")) disabled = false;
                else {
                    disabled = extraData.substring(0,1).equals("$");
                    if (disabled)
                        extraData = extraData.substring(1);
                }
            } else {
                disabled = false;
                extraData = "";
            }
            // The serial row always takes id 0, which onActivateNowClick reads with
            // findViewById(0).
            addRow(table,"Serial Number",extraData,0,disabled);
            offset = 1;
        } else { // Enter activation code style:
            offset = 0;
        }

        // Create the fields:
        // -------------------
        for (int valueCount = 0; valueCount < paramCount; valueCount++) {
            String paramName = paramNames[valueCount];
            // Here the '$' marker only locks the field, and the rest of the entry is never shown.
            // With fewer extra entries than names, no field is locked.
            if (extraValueCount >= paramCount) {
                extraData = extraValues[valueCount];
                if (extraData.equals("")) disabled = false;
                else
                    disabled = extraData.substring(0,1).equals("$");
            } else disabled = false;

            // Stored values are used only when their count matches the names exactly; a mismatch
            // leaves every field blank instead of shifting values into the wrong rows.
            if (paramCount == paramValueCount) {
                paramValue = paramValues[valueCount];
                // A single space is how onActivateNowClick stores an empty field, so it is turned
                // back into an empty box here.
                if (paramValue.equals(" ")) paramValue = "";
                addRow(table,paramName,paramValue,(valueCount+offset),disabled);
            } else addRow(table,paramName,"",(valueCount+offset),disabled);
        }
    } // end of create

    /**
     * editId must be unique within the table because it is the only handle used to read the value
     * back.
     */
    private void addRow(TableLayout table, String labelText, String valueText, int editId, boolean disabled) {
        TableRow row = new TableRow(this);
        TextView label = new TextView(this);
        label.setText(labelText);
        EditText text = new EditText(this);
        text.setId(editId); // Set this to allow for retrieve field value later.
        text.setText(valueText);
        if (disabled) text.setEnabled(false);
        row.addView(label);
        row.addView(text);
        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
        table.addView(row, rowLayoutParams);

        // The label width is a fixed 300 raw pixels, while column 1, the value, was made
        // stretchable and shrinkable to take the remaining width.
        label.getLayoutParams().width = 300; // 300 pixels
        ((TableRow.LayoutParams) label.getLayoutParams()).setMargins(4, 8, 4, 8);
        TableRow.LayoutParams lp = (TableRow.LayoutParams)text.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        text.setLayoutParams(lp);
    }

// Clicks:
// -------
    public void onActivateNowClick(View v) {

        boolean trialStyle = cloudRT.licenseType.equals("TrialToProductDays") || cloudRT.licenseType.equals("TrialToProductHours") || cloudRT.licenseType.equals("TrialToProductMinutes") || cloudRT.licenseType.equals("TrialToSubscriptionDays");
        int offset;

        // Get the activation code (preserving the "pending" version if trial style installation):
        if (trialStyle && !cloudRT.realSerial) { // Enter activation code style:
            offset = 0;
        } else {
            String serialCode       = ((EditText) findViewById(0)).getText().toString();
            if (trialStyle)
                cloudRT.pendingCode = cloudRT.activationCode; // Save off pending code.
            cloudRT.activationCode = serialCode;
            offset = 1;
        }

        // Get all field values:
        // ---------------------
        String[] paramNames = cloudRT.parameterNames.split(",");
        String paramValue;
        int Count=paramNames.length;
        String data = "";
        for(int i=0; i<Count; i++) {
            paramValue = ((EditText) findViewById(i+offset)).getText().toString();
            // An empty field becomes a single space so it still takes a slot between separators.
            // For example, "Ann" and an empty Email give "Ann; ;" before trimming. For trials
            // without a real serial, the Email value also becomes the activation code.
            if ((paramValue == null || paramValue.length()==0)) paramValue = " ";
            data += paramValue+";";
            // Special handling for email parameter (trial style):
            if (trialStyle && !cloudRT.realSerial && paramNames[i].equals("Email"))
                cloudRT.activationCode = paramValue;
        }
        int slen = data.length();
        data = cloudRT.substringSafe(data,1,slen-1);

        // Call for activation process:
        // ----------------------------
        cloudRT.parameterValues = data;
        cloudRT.writeLicenseFile(cloudRT.buildLicenseData()); // Force saving of parameters first.
        cloudRT.activate();

        finish(); // Close activation screen.
    }

    public void onActivateLaterClick(View v) {
        // Only the in-memory status is changed here; this method writes nothing to the license
        // file.
        cloudRT.status = "UNACTIVATED";
        finish();
    }
}
