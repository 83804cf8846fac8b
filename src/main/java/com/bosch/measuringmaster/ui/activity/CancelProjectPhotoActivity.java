package com.bosch.measuringmaster.ui.activity;

import android.os.Bundle;

/**
 * Activity class for flag for cancel capture image from camera.
 *
 */
public class CancelProjectPhotoActivity extends AbstractBaseActivity {

	/**
	 * Static, so the flag stays set after this activity finishes, until other code clears it.
	 */
	public static boolean mCancelImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCancelImage = true;
		// The screen finishes at once; its only effect is setting the flag.
		finish();
	}
}
