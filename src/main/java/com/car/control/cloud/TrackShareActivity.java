/*
 * Shows the track image given in Intent.EXTRA_STREAM and shares it through the system chooser, as
 * a JPEG, to any app that takes one.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * Shows the track snapshot it is given (Intent.EXTRA_STREAM) and shares it through the apps that
 * take an image.
 */
public class TrackShareActivity extends BaseActivity {
	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// Without an image there is nothing to show or share, so the page closes before building
		// its views.
		if (imageUri == null) {
			finish();
			return;
		}
		BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.share_track_title));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView imageView = new ImageView(this);
		imageView.setImageURI(imageUri);
		imageView.setAdjustViewBounds(true);
		// Weight 1 with height 0 gives the image all the space above the button.
		layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button shareButton = new Button(this);
		shareButton.setText(R.string.post_image_video_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		layout.addView(shareButton);
		setContentView(layout);
	}

	private void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The chooser lists only apps that accept a JPEG image.
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		// The read grant lets the chosen app open the URI through this intent.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, getString(R.string.share_track_title)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow in the action bar closes the page.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
