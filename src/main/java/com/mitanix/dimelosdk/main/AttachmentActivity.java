/*
 * Shows a single chat attachment image full screen and lets the user share it. onCreate styles the
 * toolbar from intent extras and host app resources. It then asks the data manager for the
 * attachment at the given URL and switches a three-page flipper between loading, image and error
 * as the callbacks arrive. The loaded ImageData is kept in a field, and the share menu item writes
 * it to a file under app storage and hands a FileProvider URI to the system chooser.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.jsibbold.zoomage.ZoomageView;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AttachmentActivity extends AppCompatActivity {

	public static final String DATA_URL_ARG		= "dataURL";

	private ZoomageView image;
	private int navigationBarItemTintColor;
	private int navigationBarBackItemTintColor;
	private ImageData mImageData;

	private void customizeToolbar(Toolbar toolbar) {
		DMXUtils.customizeToolbarExceptTitle(this, toolbar);

		// Resources are looked up by name in the host app, and an identifier of 0 means the app
		// defines none. So the title stays shown unless the boolean exists and is false.
		int titleDisplayID = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
		if (titleDisplayID != 0 && !getResources().getBoolean(titleDisplayID)) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			return;
		}
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		int titleID = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
		if (titleID != 0) {
			getSupportActionBar().setTitle(getString(titleID));

			// Font customization
			if (getIntent().getExtras() != null &&
					getIntent().getExtras().getBinder(Chat.NAVIGATION_BAR_TITLE_FONT) != null) {
				// The font arrives as a binder in the extras and is recovered by casting to
				// MitanixBinder.
				MitanixBinder binder = (MitanixBinder) getIntent().getExtras().getBinder(Chat.NAVIGATION_BAR_TITLE_FONT);
				Typeface titleFont = binder.getNavigationBarTitleFont();

				if (titleFont != null) {
					((AppCompatTextView) toolbar.getChildAt(1)).setTypeface(titleFont);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitanix_attachment_activity);

		Bundle args = getIntent().getExtras();
		// NO_COLOR is the fallback when the caller passed no colour.
		navigationBarItemTintColor = args.getInt(Chat.NAVIGATION_BAR_ITEM_TINT_COLOR, RcFragment.Customization.NO_COLOR);
		navigationBarBackItemTintColor = args.getInt(Chat.NAVIGATION_BAR_BACK_ITEM_TINT_COLOR, RcFragment.Customization.NO_COLOR);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(args.getInt(Chat.NAVIGATION_BAR_TITLE_COLOR, RcFragment.Customization.NO_COLOR));

		setSupportActionBar(toolbar);
		customizeToolbar(toolbar);

		DMXUtils.setNavigationBarBackTintColor(this, navigationBarBackItemTintColor);

		final String dataURL = args.getString(DATA_URL_ARG, "");
		final ViewFlipper attachmentLayout = findViewById(R.id.attachment_layout);
		image = findViewById(R.id.image);
		ImageView reloadImageView = findViewById(R.id.reload_image);

		// Without an SDK instance there is no data manager to load from, so the screen closes; the
		// toolbar above has already been set up by then.
		if (!Mitanix.isInstantiated()) {
			finish();
			return;
		}
		image.setContentDescription(Mitanix.getInstance().getString(this, "attachment_img", R.string.rc_attachment_img));
		reloadImageView.setContentDescription(Mitanix.getInstance().getString(this, "reload_img", R.string.rc_reload_img));
		// Flipper children are used by index: 0 while loading, 1 once the image is set, and 2 on
		// error.
		Mitanix.getInstancePrivate(this).mMitanixInternal.dataManager.getAttachmentData(dataURL, new DataManager.AttachmentViewUpdaterCallback() {

			@Override
			public void onPreExecute() {
				attachmentLayout.setDisplayedChild(0);
			}

			@Override
			public void onSuccess(final ImageData data, final boolean hasInternetConnection) {
				mImageData = data;
				// GIFs go to Glide as raw bytes; other types are shown from the decoded bitmap.
				if (data.isGif()) {
                    Mitanix.disableGlideModules();
					Glide.with(getApplicationContext()).load(data.raw).into(image);
				} else {
					image.setImageBitmap(data.bitmap);
				}
				attachmentLayout.setDisplayedChild(1);
			}

			@Override
			public void onError(MitanixConnection.MitanixError error) {
				attachmentLayout.setDisplayedChild(2);
			}

			@Override
			public void onTaskStartWaiting() { }

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mitanix_share_button, menu);
		menu.getItem(0).setTitle(Mitanix.getInstance().getString(this, "share", R.string.rc_share));
		Drawable icon= menu.getItem(0).getIcon();
		// mutate gives this icon its own state, so the tint filter does not spread to other users
		// of the same drawable.
		icon.mutate();
		icon.setColorFilter(navigationBarItemTintColor, PorterDuff.Mode.SRC_IN);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.share_button) {

			// Sharing needs loaded data of a known type; otherwise the click falls through to the
			// superclass handler.
			if (mImageData != null && mImageData.hasData() && !mImageData.isUnknown()) {

				File sharedImagesDir = new File(getFilesDir(), "mitanix_shared_images");

				// The file name depends only on the image type, so each share of the same type
				// reuses and overwrites one file.
				File sharedImageFile = new File(sharedImagesDir, "shared_image." + mImageData.type.toString());
				FileOutputStream outputStream = null;
				try {
					if (!sharedImagesDir.exists()) {
						if (!sharedImagesDir.mkdir()) {
							return false;
						}
					}
					if (!sharedImageFile.exists()) {
						if (!sharedImageFile.createNewFile()) {
							return false;
						}
					}

					outputStream = new FileOutputStream(sharedImageFile);

					if (mImageData.isGif()) {
						outputStream.write(mImageData.raw, 0, mImageData.raw.length);
					} else {
						try {
							// An OutOfMemoryError here is caught and logged, and sharing still
							// goes ahead with whatever the file holds.
							mImageData.bitmap.compress(mImageData.type.toCompressFormat(), 100, outputStream);
						} catch (OutOfMemoryError e) {
							DimeLog.d("Failed to compress image (OutOfMemoryError), it will be shared without compression");
						}
					}
				} catch (Exception e) {
					// Any other failure is only logged, and the share intent below is still sent.
					e.printStackTrace();
				} finally {
					try {
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The authority must match a FileProvider declared for the host package with this
				// suffix, or getUriForFile throws.
				Uri imageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".mitanix.fileprovider", sharedImageFile);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(mImageData.contentType());
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				// The flag lets the app picked in the chooser read the content URI without file
				// access of its own.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, Mitanix.getInstance().getString(this, "share", R.string.rc_share)));

				return true;
			}

		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
