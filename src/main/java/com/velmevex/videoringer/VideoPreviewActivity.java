/*
 * Preview screen that plays the ringtone video chosen in the default preferences, using the same
 * "SDCARD" marker as the ringer screen to choose between a file path and a URI, and lets a tap
 * pause or resume it.
 */
package com.velmevex.videoringer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.VideoView;

public class VideoPreviewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);
		VideoView video = (VideoView)findViewById(R.id.previewVid);
		Uri path;
		SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no saved choice, the empty default is parsed as a URI and passed to the view.
		String videoPath = defPrefs.getString("videoPath", "");
		if(videoPath.equals("SDCARD")) {
			String sdVideoPath = defPrefs.getString("sdVideoPath", "");
			video.setVideoPath(sdVideoPath);
			video.requestFocus();
			video.start();
		} else {
			path = Uri.parse(videoPath);
			video.setVideoURI(path);
			video.requestFocus();
			video.start();
			
		}
		
		video.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				VideoView video = (VideoView)v;
				int action = event.getAction();
				switch(action) {
				// Only a finger lift toggles playback. Pausing also seeks to 5 ms, so the next tap
				// resumes from near the start, and returning true consumes every touch event.
				case(MotionEvent.ACTION_UP): {
					if(video.isPlaying()) {
						video.pause();
						video.seekTo(5);
					} else {
						video.start();
					}
					break;
				}
				}
				return true;
			}
		});
	}
}
