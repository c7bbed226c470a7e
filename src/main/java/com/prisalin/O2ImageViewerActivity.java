/*
 * Shows one chat image full screen under the chat partner's or group's name, and lets the user
 * share it once it has downloaded. The chat row arrives as the "IN_CHAT" extra, and the image URL
 * is read from the JSON in its "attribute" column. AQuery loads that URL into a zoomable view. Its
 * callback keeps the bitmap and reveals the share button. Sharing inserts the bitmap into the
 * device gallery once, keeps the resulting content URI and passes it to an ACTION_SEND chooser.
 */
package com.prisalin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.prisalin.chat.ChatManager;
import com.smart.customviews.SmartTextView;
import com.smart.customviews.TouchImageView;
import com.smart.framework.SmartUtils;

import org.json.JSONObject;

public class O2ImageViewerActivity extends O2CoreMaster
{
	private ContentValues IN_CHAT;
	/**
	 * Set only from a successful load callback, and the share button stays hidden until then.
	 */
	private Bitmap mBitmap;
	/**
	 * Null until the first successful gallery insert; later taps reuse it, so the gallery gets one
	 * entry per screen.
	 */
	private Uri uri;

	// view area
	private ImageView imgBack,imgShare;
	private SmartTextView txtName;
	private TouchImageView imgFull;

	// Utility work
	private ChatManager chatManager;
	private AQuery aQuery;

	@Override
	public void preOnCreate()
	{
		super.preOnCreate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutID()
	{
		return R.layout.o2_image_viewer;
	}

	@Override
	public void initComponents()
	{
		IN_CHAT = getIntent().getParcelableExtra("IN_CHAT");

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgFull = (TouchImageView) findViewById(R.id.imgFull);
		txtName = (SmartTextView) findViewById(R.id.txtName);
		imgShare = (ImageView) findViewById(R.id.imgShare);


		aQuery = new AQuery(O2ImageViewerActivity.this);
		chatManager = ChatManager.getInstance();
	}

	@Override
	public void prepareViews()
	{
		imgShare.setVisibility(View.GONE);
		// Channel ids starting with "GRP" are treated as groups; if reading the active channel's
		// friendly name throws, the label falls back to "Group".
		if (chatManager.getCurrentChannel().startsWith("GRP")) {
			try {
				txtName.setText(chatManager.getActiveChannel().getFriendlyName());
			} catch (Throwable e) {
				e.printStackTrace();
				txtName.setText("Group");
			}

		}else {
			String userDisplayName = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
			txtName.setText(userDisplayName);
		}

		try {
			// Expects attribute to hold a JSON string shaped like {"msg":{"url":...}}; a missing
			// key or bad JSON lands in the catch below, leaving the view empty and sharing hidden.
			JSONObject attribute = new JSONObject(IN_CHAT.getAsString("attribute"));
			JSONObject msg = attribute.getJSONObject("msg");

			String imgUrl = msg.getString("url");

			// Arguments: memory and file caching on, bitmap scaled toward the device width, 0
			// meaning no fallback image resource.
			aQuery.id(imgFull).image(imgUrl, true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// The superclass call puts the bitmap into the view; only the share button
					// logic is added here.
					super.callback(url, iv, bm, status);

					// Sharing is only offered once the image has loaded
					if (bm != null){
						mBitmap = bm;
						imgShare.setVisibility(View.VISIBLE);
					}else {
						imgShare.setVisibility(View.GONE);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setActionListeners()
	{
		imgShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (uri == null){
					String path = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap,"Share Image", null);
					// null when the gallery cannot take the image, e.g. no storage or no write access
					if (path == null) {
						SmartUtils.ting(O2ImageViewerActivity.this, "Image could not be shared");
						return;
					}
					uri = Uri.parse(path);
				}

				// The stream extra carries the gallery content URI rather than a file path, so the
				// receiving app reads it through the content resolver.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(Intent.createChooser(share, "Share Image"));
			}
		});

		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void manageAppBar(ActionBar reference, Toolbar toolbar, ActionBarDrawerToggle toogle)
	{

	}



}
