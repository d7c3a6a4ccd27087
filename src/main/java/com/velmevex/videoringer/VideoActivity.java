/*
 * Full-screen incoming-call screen that plays a looping video ringtone over the lock screen, shows
 * the caller's name, number and photo, and lets the user answer or reject the call. onCreate
 * resolves the caller name from the "number" extra before anything else that needs it, because
 * getVideoPath matches that name to pick a per-contact video from the ContactsInfo provider. If no
 * contact matches, getVideoPath falls back to the default preference. Media volume is saved to
 * "incallprefs" and scaled from the ring volume, and both finish and onDestroy put the saved
 * volumes back. Answering and rejecting use the hidden ITelephony interface, fetched by
 * reflection, and the call-state listener closes the screen once the call is picked up or ends.
 */
package com.velmevex.videoringer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.velmevex.videoringer.provider.ContactsInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class VideoActivity extends Activity
{
	public static final String VIDEO_DEFAULT = "Love The Way You Lie";
	/**
	 * Fallback URI used when the "videoPath" preference is unset; it is played through setVideoURI
	 * like any other non-SDCARD choice.
	 */
	public static final String VIDEO_DEFAULT_PATH = "android.resource://com.inc.videotonesfn/raw/video";
	/**
	 * Parsed form of the chosen video path; it is only played when the path is not the "SDCARD"
	 * marker.
	 */
	private Uri path = null;

	private String number;
	private String name;

	private TextView callerName;
	private TextView callerNumber;
	private VideoView mVideoView;
	private FrameLayout photo;
	private Button answerButton;
	private Button ignoreButton;

	// Caller Volume Vars
	private AudioManager am;

	private Intent starterIntent;

	private TelephonyManager tm;

	/**
	 * Binder obtained in connectToTelephonyService; it stays null if the reflection lookup fails.
	 */
	private ITelephony telephonyService;

	// PhoneState Listener
	private final PhoneStateListener psl = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Off-hook means the call was picked up, whether here or elsewhere, so the screen
			// closes and InCallService takes over. Idle means the call ended or was rejected. The
			// ringing state needs no action because this screen is already showing.
			switch (state)
			{
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d("**********Video Tone*********", "************PHONE ANSWERED******************");
				finish();

				Intent in = new Intent(VideoActivity.this, InCallService.class);
				startService(in);

				break;

			case TelephonyManager.CALL_STATE_IDLE:

				Log.d("**********Video Tone*********", "************CALL IGNORED******************");
				finish();

				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview);

		// The starting intent carries the caller's number under the "number" extra.
		starterIntent = getIntent();

		Resources res = getResources();

		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		// A system alert window that shows when locked and keeps the screen on, so the caller
		// screen appears over the lock screen while ringing and still takes touches and keys.
		getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		getWindow().addFlags(flags);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		number = starterIntent.getStringExtra("number");
		// The name must be resolved before getVideoPath runs, since it is matched against the
		// per-contact video table.
		name = getContactName();
		String sdPath = null;
		String videoPath = getVideoPath();

		// "SDCARD" is a marker meaning the video is a file whose path is stored in "sdVideoPath".
		// Only then is sdPath set, and that file path is played instead of the parsed URI.
		if (videoPath.equals("SDCARD"))
			sdPath = prefs.getString("sdVideoPath", "");

		path = Uri.parse(videoPath);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// Make the video loop
		mVideoView.setOnCompletionListener(new OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// Rewinding and restarting on each completion keeps the video repeating until
				// stopPlayback runs in finish.
				mVideoView.seekTo(0);
				mVideoView.start();
			}

		});
		
		// sdPath stays null unless the SDCARD marker was chosen; even an empty "sdVideoPath" still
		// takes the file branch.
		if (sdPath == null)
			mVideoView.setVideoURI(path);
		else
			mVideoView.setVideoPath(sdPath);

		mVideoView.requestFocus();
		mVideoView.start();
		mVideoView.setPressed(false);

		// Setup the contact photo
		photo = (FrameLayout) findViewById(R.id.caller_photo);

		// Setup the caller volume, saved first so that finish() can restore it
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// commit writes synchronously, so both volumes are stored before the media stream is
		// changed on the next line.
		getSharedPreferences("incallprefs", MODE_PRIVATE).edit()
				.putInt("mediavolume", am.getStreamVolume(AudioManager.STREAM_MUSIC))
				.putInt("ringerVolume", am.getStreamVolume(AudioManager.STREAM_RING)).commit();
		// The video plays on the music stream, so its loudness follows the current ring setting;
		// see calculateStreamVolume.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, calculateStreamVolume(), 0);

		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// This must run before either button is used, because both click handlers call
		// telephonyService.
		connectToTelephonyService();

		answerButton = (Button) findViewById(R.id.answer_button);
		answerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The screen is not finished here; the off-hook state change seen by psl closes
				// it.
				answerCallAidl();
			}
		});

		ignoreButton = (Button) findViewById(R.id.ignore_button);
		ignoreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// finish runs right away, and again when the idle state arrives; each run restores
				// the saved volumes.
				ignoreCallAidl();
				finish();
			}
		});

		callerNumber = (TextView) findViewById(R.id.caller_number);
		// A known contact shows the number as stored in the address book; an unknown caller shows
		// the raw intent number.
		if (!name.equalsIgnoreCase("Unknown"))
			callerNumber.setText(getContactNumber(this, number));
		else
			callerNumber.setText(starterIntent.getStringExtra("number"));

		callerName = (TextView) findViewById(R.id.caller_name);
		callerName.setText(name);

		// Falls back to the bundled default image when the caller has no contact entry or the
		// contact has no photo.
		ImageView contactPhoto = getContactPhoto();
		if (contactPhoto != null)
			photo.addView(contactPhoto, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		else
		{
			ImageView defaultPhoto = new ImageView(this);
			defaultPhoto.setBackgroundDrawable(res.getDrawable(R.drawable.default_photo));
			defaultPhoto.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			photo.addView(defaultPhoto);
		}

		// Finish this activity when the call is answered or ended
		tm.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Finishes this activity, but first, resets the volume.
	 */
	@Override
	public void finish()
	{
		// Stops the looping video so nothing keeps playing once the screen closes.
		mVideoView.stopPlayback();
		

		SharedPreferences prefs = getSharedPreferences("incallprefs", MODE_PRIVATE);
		// The default of 7 applies only when "incallprefs" has no saved value, for example if
		// nothing was stored yet.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("mediavolume", 7), 0);
		am.setStreamVolume(AudioManager.STREAM_RING, prefs.getInt("ringerVolume", 7), 0);

		super.finish();
	}

	@Override
	public void onDestroy()
	{
		// Repeats the restore done in finish, because the activity can be destroyed without finish
		// being called. It also stops call-state callbacks so psl no longer fires for this
		// instance.
		SharedPreferences prefs = getSharedPreferences("incallprefs", MODE_PRIVATE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("mediavolume", 7), 0);
		am.setStreamVolume(AudioManager.STREAM_RING, prefs.getInt("ringerVolume", 7), 0);
		tm.listen(psl, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The volume keys mute the video's music stream instead of changing the ringer, and
		// returning true keeps the system from handling them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The key-up is consumed as well, so a press never reaches the default volume handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Calculates the stream volume we should use on this device based on the
	 * current ring volume.
	 * 
	 * @return stream volume for media
	 */
	public int calculateStreamVolume()
	{
		// Maps the ring level onto the media range. With ring 5 of a maximum of 7 and a media
		// maximum of 15, the ratio is about 0.714, and 15 × 0.714 = 10.7, truncated to 10. A
		// silent ringer (0) gives a media volume of 0.
		int currentRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		int maxRingVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		double ringVolumeRatio = (double) currentRingVolume / maxRingVolume;

		int maxMediaVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		return (int) (maxMediaVolume * ringVolumeRatio);
	}

	/**
	 * Queries the Contacts ContentProvider and returns the name of the caller
	 * based on the number that was passed in through the intent starting this
	 * activity.
	 * 
	 * @return name of caller if found in address book, "Unknown" otherwise
	 */
	public String getContactName()
	{
		// If the query returns a null cursor, moveToFirst throws NullPointerException, which is
		// swallowed so the default "Unknown" is returned. Only the first matching row is used.
		String name = "Unknown";
		try
		{
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor cursor = getContentResolver().query(contactUri, new String[]
			{ PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor.moveToFirst())
			{
				name = cursor.getString(0);
			}
			cursor.close();
		}
		catch (NullPointerException ne)
		{

		}

		return name;
	}

	/**
	 * Same phone lookup as getContactName, but reads the stored number column. Returns null when
	 * no row matches or no cursor is returned.
	 */
	public static String getContactNumber(Context context, String number)
	{
		String contactNumber = null;
		try
		{
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor cursor = context.getContentResolver().query(contactUri, new String[]
			{ PhoneLookup.NUMBER }, null, null, null);
			if (cursor.moveToFirst())
			{
				contactNumber = cursor.getString(0);
			}
			cursor.close();
		}
		catch (NullPointerException ne)
		{

		}

		return contactNumber;
	}

	/**
	 * Queries the contacts content provider and returns the contacts photo, if
	 * found.
	 * 
	 * @return a new ImageView with the contacts photo set to it
	 */
	public ImageView getContactPhoto()
	{
		ImageView image = null;

		// A result of -1 means no matching contact, so no photo lookup is made and null is
		// returned.
		long id = getContactId();
		if (id > -1)
		{
			try
			{
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);

				// The stream is null when the contact has no photo; image then stays null and
				// onCreate uses the default image.
				InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
				if (input != null)
				{
					Bitmap contactPhoto = BitmapFactory.decodeStream(input);

					image = new ImageView(this);
					image.setImageDrawable(new BitmapDrawable(contactPhoto));
					input.close();
				}
			}
			catch (NullPointerException ne)
			{
				return null;
			}
			catch (IOException ie)
			{

			}
		}

		return image;
	}

	/**
	 * gets the contact id using the number passed in as an intent to this
	 * activity
	 * 
	 * @return id of the contact that matches the number, -1 otherwise
	 */
	public long getContactId()
	{
		// Same lookup on the _ID column; -1 remains when no row matches or the query returns no
		// cursor.
		long id = -1;
		try
		{
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor cursor = getContentResolver().query(contactUri, new String[]
			{ PhoneLookup._ID }, null, null, null);
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		catch (NullPointerException ne)
		{

		}

		return id;
	}

	/**
	 * This method acts as if the headset button was clicked by broadcasting
	 * media button key events, which answers the ringing call.
	 */
	public void answerCall()
	{
		// Sends a down event and then an up event for the headset hook, the pair a headset click
		// produces, as ordered broadcasts to media-button receivers.
		Context context = getBaseContext();
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonDown, null);

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonUp, null);

		finish();
	}

	/**
	 * Obtains the hidden ITelephony interface from the TelephonyManager via
	 * reflection.
	 */
	private void connectToTelephonyService()
	{
		try
		{
			// getITelephony is a private method of TelephonyManager, so setAccessible is needed
			// before invoking it. On any failure the error is logged and the screen closes.
			Class<?> c = tm.getClass();
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("call prompt", "Exception object: " + e);
			finish();
		}
	}

	private void answerCallAidl()
	{
		try
		{
			// The ringer is silenced before answering so the ring stops at once. A RemoteException
			// is logged and the screen stays open.
			telephonyService.silenceRinger();

			telephonyService.answerRingingCall();

		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: call to service method answerRingingCall failed.");
			Log.e("call prompt", "Exception object: " + e);
		}
	}

	private void ignoreCallAidl()
	{
		try
		{
			// Same order as answerCallAidl, but endCall rejects the ringing call instead of
			// answering it.
			telephonyService.silenceRinger();

			telephonyService.endCall();

		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: call to service method endCall failed.");
			Log.e("call prompt", "Exception object: " + e);
		}
	}

	/**
	 * Besides answering, this moves the task to the back before finishing, so the screen leaves
	 * the foreground immediately.
	 */
	public void answer()
	{
		answerCallAidl();

		moveTaskToBack(true);
		finish();
	}

	public void ignore()
	{
		ignoreCallAidl();

		moveTaskToBack(true);
		finish();
	}

	/**
	 * Starts from the global "videoPath" preference, or the default resource if it is unset. That
	 * value is overridden by the videopath column of any ContactsInfo row whose name equals the
	 * caller's name. Rows are read in name order and the last match wins, so duplicate names take
	 * the final row's video. An "Unknown" caller only matches a row literally named that.
	 */
	public String getVideoPath()
	{
		String videoPath = prefs.getString("videoPath", VIDEO_DEFAULT_PATH);

    	Uri myPeople = ContactsInfo.Contacts.CONTENT_URI;
    	
    	String[] projection = new String[]{"_id","name","videopath"};
    	
    	
    	Cursor cursor = managedQuery(myPeople, projection,null,null,"name ASC");
    	
    	if (cursor != null)
    	{
    		int numContacts = cursor.getCount();
    		if (numContacts > 0)
    		{
    			if(cursor.moveToFirst()) {
		    		// Reads exactly getCount rows, moving forward after each comparison.
		    		for (int i = 0 ; i < numContacts; i++) 
		    		{
			    		if (cursor.getString(1).equals(name))
			    		{
			    			videoPath = cursor.getString(2);
			    		}
		    			
			    		cursor.moveToNext();
			    		
		    		}
		    		return videoPath;
			    	
    			}
    			return videoPath;
    		}
    		else
    		{
    			return videoPath;
    		}
    	}
    	else
    	{
    		return videoPath;
    	}
	}
}
