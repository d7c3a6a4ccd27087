/*
 * Lets the user choose a default ringtone video and keeps per-contact records that follow the
 * default in step with that choice. The video list is built from installed packages that answer a
 * video-listing intent, plus a fixed first entry for a file on the SD card. Picking an app video
 * stores its resource URI and title at once. Picking the SD entry starts SdVideosList for a
 * result, and onActivityResult stores the choice. In every path, contact rows whose video label
 * starts with "Default " are rewritten, and cancel paths reset the enable checkbox and the list to
 * "None".
 */
package com.velmevex.videoringer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velmevex.videoringer.provider.ContactsInfo;

import java.util.List;

public class Settings extends PreferenceActivity {

	/**
	 * Request code passed to startActivityForResult for SdVideosList; onActivityResult only
	 * handles this code.
	 */
	public static final int VIDEO_PICKER_ID = 0;
	private ListPreference videoList;
	private SharedPreferences prefs;
	CheckBoxPreference enable;
	/**
	 * Marker stored as the list value and as "videoPath" when the default is an SD card file; the
	 * real file path is kept separately under "sdVideoPath".
	 */
	public static final String SDCARD = "SDCARD";
	public static String VIDEO_PATH = "video_path";
	public static String VIDEO_NAME = "video_name";
	private Preference videoPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.settings);
        
        // Get Prefs object
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
		// Check if first launch
		checkFirstLaunch();
        
    	// Get the listPreference
    	videoList = (ListPreference) findPreference("videoPackageName");
    	
    	// Get list of installed video apps
    	Intent i = new Intent("com.inc.videotones.VIDEOS");
		// Each activity that resolves this action in the default category adds one entry, so a
		// package with two matching activities would be listed twice.
		i.addCategory(Intent.CATEGORY_DEFAULT);
  		final PackageManager pm = getPackageManager();
  		List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
  		
  		// Add to list
  		String[] entries = new String[apps.size() + 1];			// +1 for SDCARD option
  		final String[] values = new String[apps.size() + 1];
  		// Index 0 is always the SD option and app x goes to index x + 1; with two matching apps,
  		// entries has length 3.
  		entries[0] = "From sdcard...";
  		values[0] = SDCARD;
  		for (int x = 0; x < apps.size(); x++) {
  			String packageName = apps.get(x).activityInfo.packageName;
  			String application_name = "Video Name";
  			
  			Resources pr = null;
  			int titleId = 0;
  			try {
  				pr = pm.getResourcesForApplication(packageName);
  				titleId = pr.getIdentifier("video_title", "string", packageName);
  			} catch (NameNotFoundException e) {
  				e.printStackTrace();
  			}
  			// A failed lookup or a missing "video_title" string resource leaves the placeholder
  			// title "Video Name".
  			if (pr != null && titleId > 0) {
  				application_name = pr.getString(titleId);
  			}
  			
  			entries[x + 1] = application_name;
  			// The value points at the package's raw resource named "video", which later code can
  			// open as a URI.
  			values[x + 1] = "android.resource://" + packageName + "/raw/video";
  		}
  		videoList.setEntries(entries);
  		videoList.setEntryValues(values);
  		
  		// Set listener
  		videoList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Get the path name
				String value = (String) newValue;
				
				// Get video title
				String videoName = "";
				// Maps the chosen value back to its title by position; if two apps share a value,
				// the later index wins.
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(value)) {
						videoName = entries[i];
					}
				}
				
				// Check if user selected SDCARD
				if(value.equals(SDCARD)) {
					Intent selectedVideo = new Intent(Settings.this, SdVideosList.class); 
                    Settings.this.startActivityForResult(selectedVideo, VIDEO_PICKER_ID);
				} else {
					// "videoPath" and "videoName" describe the default video, and the contact
					// updates below read this name back from prefs.
					prefs.edit().putString("videoPath", value).commit();
					prefs.edit().putString("videoName", videoName).commit();
					
					// Update all contact preferences
					Uri contacts = ContactsInfo.Contacts.CONTENT_URI;
			        String[] cols = {"_id", "video"};
			        
			        // Get all contacts
			        Cursor cur = managedQuery(contacts, cols, null, null, "name ASC");
			        if(cur != null) {
				        int count = cur.getCount();
				        
				        // For each contact
				        if(count > 0 && cur.moveToFirst()) {
				          	for(int i = 0; i < count; i++) {
				        		String videoField = cur.getString(1);
				        		// Only contacts labelled "Default ..." follow the default video,
				        		// so contacts with their own video keep it. Example: "Default
				        		// (Old)" becomes "Default (New)".
				        		if(videoField.startsWith("Default ")) {
				        			Uri contactUri = ContentUris.withAppendedId(contacts, cur.getLong(0));
				        			ContentValues cv = new ContentValues();
				        			cv.put("video", "Default (" + prefs.getString("videoName", "") + ")");
				        			cv.put("videopath", value);
				        			getContentResolver().update(contactUri, cv, null, null);
				        		}
				        		cur.moveToNext();
				       		}
				        }
			        }
				}
				// Returning true lets the list persist the new value, even SDCARD before a file
				// has been picked; a cancelled pick restores the old value in onActivityResult.
				return true;
			}
		});
  		
  		
  		
  		
  		// Preview videos button
  		videoPreview = findPreference("videoPreview");
  		videoPreview.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// "None" is the list value meaning no default is set, so the user is asked to pick
				// one instead of opening a preview.
				if (videoList.getValue().equals("None")) {
					showFirstPickDialog();
				} else {
					Intent preview = new Intent(Settings.this, VideoPreviewActivity.class);
					startActivity(preview);
				}
				return true;
			}
		});
  		
  		
  		// Edit contacts button
  		Preference editContacts = findPreference("edit_contacts");
  		editContacts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent editContacts = new Intent(Settings.this, ContactsList.class);
				startActivity(editContacts);
				return true;
			}
		});
  		
  		
  		// Enable ringtones CheckBox
  		enable = (CheckBoxPreference) findPreference("use_all");
  		enable.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((CheckBoxPreference)preference).setChecked((Boolean)newValue);
				boolean checked = ((Boolean)newValue).booleanValue();
				String defVideo = prefs.getString("videoPackageName", null);
				if (checked && defVideo.equals("None")) {
					showFirstPickDialog();
				}
				return false;
			}
		});
  		
  		// Get videos button
  		Preference getVideos = findPreference("getVideosPref");
  		getVideos.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=Music Video Ringtone"));
				startActivity(browserIntent);
				return true;
			}
		});
  		
  		// About Button
  		Preference about = findPreference("about");
  		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAboutDialog(false);
				return true;
			}
		});
    }
    
    /**
     * Shown when a default is needed but unset. Every branch except a completed pick sets the
     * checkbox off and the list back to "None", so enabling cannot remain on with no default
     * video.
     */
    private void showFirstPickDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Back or touching outside closes without a choice, so the state is reset as if the user
		// had declined.
		alert	.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				enable.setChecked(false);
                videoList.setValue("None");
			}
		})
		.setMessage("You have not selected a default video. Would you like to set your default video now?")
		.setNeutralButton("Download videos", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				enable.setChecked(false);
                videoList.setValue("None");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=\"Music Video Ringtone"));
				startActivity(browserIntent);
			}
		})
		.setPositiveButton("Set video", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the same list as onCreate, so the indexes here match the list
				// preference's values.
				dialog.dismiss();
    	    	// Get list of installed video apps
    	    	Intent i = new Intent("com.inc.videotones.VIDEOS");
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    	  		final PackageManager pm = getPackageManager();
    	  		List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
    	  		
    	  		// Add to list
    	  		String[] entries = new String[apps.size() + 1];			// +1 for SDCARD option
    	  		final String[] values = new String[apps.size() + 1];
    	  		entries[0] = "From sdcard...";
    	  		values[0] = SDCARD;
    	  		for (int x = 0; x < apps.size(); x++) {
    	  			String packageName = apps.get(x).activityInfo.packageName;
    	  			String application_name = "Video Name";
    	  			
    	  			Resources pr = null;
    	  			int titleId = 0;
    	  			try {
    	  				pr = pm.getResourcesForApplication(packageName);
    	  				titleId = pr.getIdentifier("video_title", "string", packageName);
    	  			} catch (NameNotFoundException e) {
    	  				e.printStackTrace();
    	  			}
    	  			if (pr != null && titleId > 0) {
    	  				application_name = pr.getString(titleId);
    	  			}
    	  			
    	  			entries[x + 1] = application_name;
    	  			values[x + 1] = "android.resource://" + packageName + "/raw/video";
    	  		}
        	    AlertDialog.Builder videoPicker = new AlertDialog.Builder(Settings.this);
        	    videoPicker	.setTitle("Default video")
        	    			.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									enable.setChecked(false);
					                videoList.setValue("None");
								}
							})
        	    			.setNegativeButton("Cancel", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
        	    			.setSingleChoiceItems(entries, -1, new DialogInterface.OnClickListener() {
        	    				public void onClick(DialogInterface dialog, int item) {
        	    					dialog.dismiss();
        	    					// Get the video name
        	    					String videoName = entries[item];
        	    					String value = values[item];
        	    					// Setting the value here persists it; for SDCARD it is
        	    					// restored or confirmed when SdVideosList returns.
        	    					videoList.setValue(value);
        	    					if(value.equals(SDCARD)) {
        	    						Intent selectedVideo = new Intent(Settings.this, SdVideosList.class);
        	    						// Marks the pick as coming from this dialog, so a
        	    						// cancelled result can clear the checkbox and reset the
        	    						// list.
        	    						selectedVideo.putExtra("first_selection", true);
        	                            Settings.this.startActivityForResult(selectedVideo, VIDEO_PICKER_ID);
        	    					} else {
        	    						prefs.edit().putString("videoPath", value).commit();
    									prefs.edit().putString("videoName", videoName).commit();
        	    						
    									// Update all contact preferences
    									Uri contacts = ContactsInfo.Contacts.CONTENT_URI;
    							        String[] cols = {"_id", "video"};
    							        
    							        // Get all contacts
    							        Cursor cur = managedQuery(contacts, cols, null, null, "name ASC");
    							        if(cur != null) {
    								        int count = cur.getCount();
    								        
    								        // For each contact
    								        if(count > 0 && cur.moveToFirst()) {
    								          	for(int i = 0; i < count; i++) {
    								        		String videoField = cur.getString(1);
    								        		if(videoField.startsWith("Default ")) {
    								        			Uri contactUri = ContentUris.withAppendedId(contacts, cur.getLong(0));		// Get URI for contact
    								        			ContentValues cv = new ContentValues();									// New video contact
    								        			// Uses the title chosen here directly, which is the
    								        			// same string just stored under "videoName".
    								        			cv.put("video", "Default (" + videoName + ")");		// Put new video contact
    								        			cv.put("videopath", value);
    								        			getContentResolver().update(contactUri, cv, null, null);						// Update the database with new video contact
    								        		}
    								        		cur.moveToNext();
    								       		}
    								        }
    							        }
        	    						
        	    					}
        	    				}
        	    			})
        	    			.setNegativeButton("Cancel", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									dialog.cancel();
								}
							});
        	    videoPicker.show();
			}
		}).show();
    }
    
    /**
     * "first_launch" defaults to true, so the welcome dialog shows until its OK button has been
     * pressed once.
     */
    private void checkFirstLaunch() {
    	boolean firstLaunch = prefs.getBoolean("first_launch", true);
    	if(firstLaunch) {
    		showAboutDialog(true);
    	}
    }
    
    /**
     * firstLaunch picks the title and decides whether OK clears the "first_launch" flag; the same
     * layout serves both uses.
     */
    private void showAboutDialog(final boolean firstLaunch) {
    	final Dialog aboutDialog = new Dialog(this);
    	if(firstLaunch) {
    		aboutDialog.setTitle("Welcome to VideoTones");
    	} else {
    		aboutDialog.setTitle("About");
    	}
		aboutDialog.setContentView(R.layout.about_dialog);
		
		// Set layout params
		WindowManager.LayoutParams params = aboutDialog.getWindow().getAttributes();
		// Widens the dialog to fill the screen width, since a plain Dialog otherwise wraps its
		// content.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		aboutDialog.getWindow().setAttributes(params);
		
		// Get TextView
		TextView aboutText = (TextView) aboutDialog.findViewById(R.id.about_text);
		String about = getAboutString();
		aboutText.setText(about);
		
		// Get button
		Button ok = (Button) aboutDialog.findViewById(R.id.about_ok);
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(firstLaunch) {
					// The flag is cleared only from OK; closing the dialog with back leaves it
					// set, so the welcome shows again on the next onCreate.
					prefs.edit().putBoolean("first_launch", false).commit();
				}
				aboutDialog.dismiss();
			}
		});
		
		aboutDialog.show();
    }
    
    private String getAboutString() {
    	return "VideoTones plays a video when an incoming call comes in on your phone. With "
        		+ "VideoTones, you can select which contacts to play videos for and even select "
        		+ "a separate video for each contact. VideoTones supports over 200 videos on the "
        		+ "Android Market and any mp4 or 3gp video on your SD card. \n\n"
        		+ "To set up VideoTones, simply set a default video and enable VideoTones.\n\n"
        		+ "If you are a returning VideoTones user, you may notice a few small changes, "
        		+ "and one big change:\n"
        		+ "-VideoTones now opens every time. Your stock call screen will no longer show "
        		+ "at all when VideoTones is enabled. That confusing delay preference is now gone "
        		+ "also!\n\n"
        		+ "NOTE: If you have used VideoTones before, please uninstall any previous "
        		+ "versions as they will cause problems with this one and are no longer "
        		+ "supported. This version will be updated frequently and new features are "
        		+ "(finally) coming! Thanks";
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
	public void finish() {
		super.finish();
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case VIDEO_PICKER_ID:
    		// True only when the returned Intent carries "first_selection" set to true; a null
    		// Intent counts as false.
    		boolean first = data != null && data.getBooleanExtra("first_selection", false);
    		if(resultCode == RESULT_OK) {
    			// Get new videoPath from returning Intent
    			String videoPath = data.getStringExtra("videoPath");
    			String videoName = data.getStringExtra("videoName");
    			
    			// Put into default prefs
    			SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    			// The actual file path goes under "sdVideoPath" while "videoPath" holds the SDCARD
    			// marker, so readers of the default must check for the marker first.
    			defPrefs.edit().putString("sdVideoPath", videoPath).commit();
    			videoList.setValue(SDCARD);
    			prefs.edit().putString("videoPath", SDCARD).commit();
    			prefs.edit().putString("videoName", videoName).commit();
    			
    			// Update all contact preferences
				Uri contacts = ContactsInfo.Contacts.CONTENT_URI;
		        String[] cols = {"_id", "video"};
		        
		        // Get all contacts
		        Cursor cur = managedQuery(contacts, cols, null, null, "name ASC");
		        if(cur != null) {
			        int count = cur.getCount();
			        
			        // For each contact
			        if(count > 0 && cur.moveToFirst()) {
			          	for(int i = 0; i < count; i++) {
			        		String videoField = cur.getString(1);
			        		// Same rule as the other contact updates: only contacts following the
			        		// default change. Their label gets an "SD: " prefix, for example
			        		// "Default (SD: clip)", and their path is the SDCARD marker.
			        		if(videoField.startsWith("Default ")) {
			        			Uri contactUri = ContentUris.withAppendedId(contacts, cur.getLong(0));
			        			ContentValues cv = new ContentValues();
			        			cv.put("video", "Default (SD: " + videoName + ")");
			        			cv.put("videopath", SDCARD);
			        			getContentResolver().update(contactUri, cv, null, null);
			        		}
			        		cur.moveToNext();
			       		}
			        }
		        }
    		} else { 
    			// Cancelled
    			if(first) {
    				// A cancelled pick from the first-pick dialog undoes enabling, matching that
    				// dialog's own cancel paths.
    				enable.setChecked(false);
                	videoList.setValue("None");
                }
    			// Puts the list back to the stored default. Example: if "videoPath" holds an app
    			// resource URI, the list shows that app again instead of the SD entry that started
    			// the pick; with nothing stored it becomes "None".
    			videoList.setValue(prefs.getString("videoPath", "None"));
    		}
    		break;
    	}
    }
}
