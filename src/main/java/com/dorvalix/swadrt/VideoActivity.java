/*
 * Plays one video file from the app's private bundle directory with a media controller, behind a
 * loading dialog until preparation ends. The launching intent supplies the SwadRT object, the file
 * path and a close flag. A close value of "1" finishes the activity, even on first launch. The
 * playback position is kept across instance state, and an Exit menu item finishes the activity.
 */
package com.dorvalix.swadrt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoActivity extends Activity {
	
    private MediaController mediaController;
    VideoView videoView;
	SwadRT swadRT;
	ProgressDialog progressDialog;
    String dataPath;
	int position = 0;
	String documentType;
	
	private void addExitMenuItem(Menu menu)
    {
    	 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	       menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "Exit");
    	 } 
    	 else {
    	       // From API 11 onwards, use the new option item's "actionbar support"
    	       // so that the items can be displayed in the actionbar.
    	       MenuItem item 
    	           = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "Exit");
    	       item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	 }    	
    }
    
    /**
     * Menu.FIRST is the id given to the Exit item, which just finishes the activity; other ids
     * return false.
     */
    private boolean handleMenuItem(MenuItem item)
    {
        switch(item.getItemId())
        {
           case Menu.FIRST: {
        	  VideoActivity.this.finish();
              return true; 
           }
        }
      return false;    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	    	
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	swadRT = (SwadRT) intent.getSerializableExtra("swadrt");
    	dataPath = intent.getStringExtra("data");
    	documentType = intent.getStringExtra("documenttype");
    	    	
    	// The layout and the video view id are looked up by name through SwadRT.getResourceId.
    	setContentView(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "layout", "video_main"));
    	setTitle(swadRT.getBaseName(dataPath));
    	if (mediaController == null)
    		mediaController = new MediaController(this);

    	videoView = (VideoView)findViewById(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "id", "video_view"));
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle("Video View");
    	progressDialog.setMessage("Loading...");
    	progressDialog.setCancelable(false);
    	// The dialog cannot be cancelled. VideoPreparedListener dismisses it once the video is
    	// ready, the error listener when it fails to prepare.
    	progressDialog.show();

    	try{
    		videoView.setMediaController(mediaController);		
    		// The path from the intent is resolved inside the private directory named by the
    		// SwadRT's bundleDir.
    		File file = new File (SwadRT.appContext.getDir(swadRT.bundleDir, Context.MODE_PRIVATE), dataPath);
    		videoView.setVideoURI(Uri.fromFile(file));

    	}catch(Exception e){
    		Log.e("Error", e.getMessage());
    		e.printStackTrace();
    	}

    	videoView.requestFocus();		
    	videoView.setOnPreparedListener(new VideoPreparedListener(this));				
    	videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    		@Override
    		public boolean onError(MediaPlayer mp, int what, int extra) {
    			progressDialog.dismiss();
    			// Returning false leaves VideoView's own error handling to run after the dialog is
    			// hidden.
    			return false;
    		}
    	});
        // Applies the launch intent's close flag too, so an intent with close "1" finishes the
        // activity right after creation.
        onNewIntent(intent);    	
     }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      super.onCreateOptionsMenu(menu);
      // On API 11 and up, the Exit item is added once here. Older versions rebuild it in
      // onPrepareOptionsMenu each time the menu opens.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	 addExitMenuItem(menu);
      } 
      return true;
    }
    
    @Override
    protected void onDestroy()
    {
       // Dismissing here keeps the dialog's window from outliving the activity.
       progressDialog.dismiss();
       super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
       super.onNewIntent(intent);
       if (intent.getStringExtra("close").equals("1")) {
      	VideoActivity.this.finish();
       }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       return handleMenuItem(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	 menu.clear();
    	 addExitMenuItem(menu);
      }
      return true;
    }
    
    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	// Stores the saved position for VideoPreparedListener, which seeks again and keeps
    	// playback paused when it is nonzero.
    	position = savedInstanceState.getInt("Position");
    	videoView.seekTo(position);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState){
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putInt("Position", videoView.getCurrentPosition());
	    videoView.pause();
    }    
    
}
