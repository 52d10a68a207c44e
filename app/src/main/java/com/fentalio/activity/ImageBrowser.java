/*
 * Shows a title above two linked Gallery widgets: a preview strip and a large image view.
 * showImageBrowser passes the title, both adapters and the start position through static fields
 * that onCreate reads, so it must run before the activity starts; the adapters are released when
 * the screen finishes. Tapping a preview moves the large view, and selecting in the large view
 * moves the preview strip to the same index.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.valsaro.moreforme.R;

public class ImageBrowser extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private static String currentTitle = null;
	private static BaseAdapter currentPreviewImageListAdapter = null;
	private static BaseAdapter currentImageListAdapter = null;
	private static int currentPosition = -1;

	private TextView txtTitle = null;
	private Gallery imgPreview = null;
	private Gallery imgView = null;

	private BaseAdapter imagePreviewListAdapter = null;
	private BaseAdapter imageListAdapter = null;

	/**
	 * Starts at the middle of the preview adapter, using integer division: 7 items give position
	 * 3, 0 items give 0.
	 */
	public static void showImageBrowser(Activity activity, String title,
			BaseAdapter previewImageListAdapter, BaseAdapter imageListAdapter) {
		showImageBrowser(activity, title, previewImageListAdapter,
				imageListAdapter, previewImageListAdapter.getCount() / 2);
	}

	public static void showImageBrowser(Activity activity, String title,
			BaseAdapter previewImageListAdapter, BaseAdapter imageListAdapter,
			int position) {
		currentTitle = title;
		currentPreviewImageListAdapter = previewImageListAdapter;
		currentImageListAdapter = imageListAdapter;
		currentPosition = position;
		activity.startActivity(new Intent(activity, ImageBrowser.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_browser);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgPreview = (Gallery) findViewById(R.id.imgPreview);
		imgView = (Gallery) findViewById(R.id.imgView);

		txtTitle.setText(currentTitle);

		imagePreviewListAdapter = currentPreviewImageListAdapter;
		imageListAdapter = currentImageListAdapter;
		imgPreview.setAdapter(imagePreviewListAdapter);
		imgPreview.setOnItemClickListener(this);
		imgView.setAdapter(imageListAdapter);
		imgView.setOnItemSelectedListener(this);
		// The same index addresses both galleries; a negative position skips the initial
		// selection.
		if (currentPosition >= 0) {
			imgPreview.setSelection(currentPosition, true);
			imgView.setSelection(currentPosition, true);
		}
	}

	/**
	 * Once the screen is done for good, the static adapters let go of the caller's context.
	 */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			currentPreviewImageListAdapter = null;
			currentImageListAdapter = null;
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The selection listener is detached for this call so that moving the large view from a
		// preview tap does not call onItemSelected; it is restored afterwards.
		imgView.setOnItemSelectedListener(null);
		imgView.setSelection(position, true);
		imgView.setOnItemSelectedListener(this);
	}

	/**
	 * Mirrors the large view's selection onto the preview strip.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		imgPreview.setSelection(position, true);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
