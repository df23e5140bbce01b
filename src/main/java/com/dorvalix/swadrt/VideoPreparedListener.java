/*
 * Once the video is prepared, hides the activity's loading dialog and seeks to its stored
 * position. It starts playback only when that position is 0, so a restored nonzero position stays
 * paused.
 */
package com.dorvalix.swadrt;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	
	final VideoActivity activity;
	
	VideoPreparedListener(final VideoActivity activity) {
		this.activity = activity;
	}
	
	   @Override
       public void onPrepared(MediaPlayer mp) {
            activity.progressDialog.dismiss();
            activity.videoView.seekTo(activity.position);
            if(activity.position == 0){
            	activity.videoView.start();
            }else{
            	//if we come from a resumed activity, video playback will be paused
            	activity.videoView.pause();
            }
	   }
    }
