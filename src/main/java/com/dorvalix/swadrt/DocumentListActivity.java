/*
 * Shows a list of documents parsed from the "data" extra, with entries of the form title;url
 * separated by '|', followed by an extra Exit row. Tapping a document opens its URL in EpubView as
 * a "pdfs" document, wrapped in an embedded online viewer URL. Tapping Exit finishes the activity.
 */
package com.dorvalix.swadrt;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class DocumentListActivity extends ListActivity {

	SwadRT swadRT;
	String[] titles, urls;
	String data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	Intent intent = getIntent();
        
        swadRT = (SwadRT)intent.getSerializableExtra("swadrt");
        
        data = intent.getStringExtra("data");

        // For "A;u1|B;u2", items has length 2 and both arrays get 3 slots, so index 2 is left free
        // for the Exit row.
        String[] items = data.split("\\|");
        int len = items.length;
        titles = new String[len + 1];
        urls = new String[len + 1];
        
        for (int i = 0; i < len; i++) {
            // Every item needs at least one ';', because fields[1] is read unconditionally.
            String[] fields = items[i].split(";");
            titles[i] = fields[0];
            urls[i] = fields[1];        	
        }
        
        titles[len] = "Exit";
        urls[len] = "Exit";
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
        setListAdapter(adapter); 
        
    }
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Rows are matched by their title text, not by position.
    	if (titles[position].equals("Exit")) {
    		finish();
    	}
    	else {
    		Toast toast = Toast.makeText(this, titles[position], Toast.LENGTH_LONG);
        	toast.show();
    		final String title = titles[position], url = urls[position];
        	// Uses the static context that SwadRT.open stored, not this activity.
        	Intent intent = new Intent(SwadRT.appContext, EpubView.class);
        	intent.putExtra("data", "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
        	intent.putExtra("documenttype", "pdfs");
        	intent.putExtra("title", title);
        	SwadRT.appContext.startActivity(intent);
    	}
  }
}
