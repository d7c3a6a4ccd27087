package com.velmevex.videoringer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the .mp4 and .3gp files on the SD card; a tap returns the file as videoPath / videoName.
 * Every result carries first_selection from the starting Intent, since Settings reads it.
 */
public class SdVideosList extends ListActivity {

	private final List<File> videos = new ArrayList<File>();
	private boolean first;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		first = getIntent().getBooleanExtra("first_selection", false);
		// Returned as it is when the user backs out
		setResult(RESULT_CANCELED, new Intent().putExtra("first_selection", first));

		findVideos(Environment.getExternalStorageDirectory());
		List<String> names = new ArrayList<String>();
		for (File video : videos) {
			names.add(video.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void findVideos(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				findVideos(file);
			} else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
				videos.add(file);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File video = videos.get(position);
		Intent result = new Intent().putExtra("first_selection", first);
		result.putExtra("videoPath", video.getAbsolutePath());
		result.putExtra("videoName", video.getName());
		setResult(RESULT_OK, result);
		finish();
	}
}
