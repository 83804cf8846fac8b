package com.bosch.measuringmaster.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Activity for presenting the privacy statement.
 * 
 */
public class PrivacyActivity extends AbstractBaseActivity {

	/** The Constant TAG. */
	private static final String TAG = "AbstractBaseActivity";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait. Tablets can rotate.
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// The color is fully transparent, so the activity background shows through the page.
		webView.setBackgroundColor(0x00000000);

		Locale locale = Locale.getDefault();
		
		ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(this);
		if (settingsManager != null) {
			// The app setting's locale overrides the device default whenever a settings manager
			// exists.
			locale = settingsManager.getAppSettings().getLocale();
		}

		// The asset name is taken from the locale, and the file is read from the "privacy" assets
		// folder.
		String filename = "privacy/" + FileUtils.getFilename(locale, "privacy");
		String data = readFile(filename);

		/* In case, the selected locale was not found.
		 * Show default html */
		if (data.isEmpty()) {
			filename = "privacy/" + FileUtils.getFilename(null, "privacy");
			data = readFile(filename);
		}

		// The base URL points at the privacy assets folder, so relative links and images in the
		// HTML resolve there.
		webView.loadDataWithBaseURL("file:///android_asset/privacy/", data, null, "UTF-8", null);
		setContentView(webView);

		setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
		setActionBarMode(34);
	}

	/**
	 * Handler action bar clicks.
	 * 
	 * @param view
	 *            the view
	 */
	@Override
	public void onActionBarItemClick(View view) {
		if (view.getId() == R.id.icon_nav_close) {
			finish();
		}
	}

	/**
	 * Read file content and returns it as a String value.
	 * 
	 * @param filename
	 *            the filename
	 * @return the string
	 */
	private String readFile(String filename) {
		StringBuilder sb = new StringBuilder();
		try {
			// On an IOException the error is logged and whatever text was read so far is returned.
			// A line break is appended after each line, because readLine drops the line terminators.
			InputStream is = getAssets().open(filename);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line).append('\n');
			}
			in.close();
		} catch (IOException ioe) {
			Log.e(TAG, "IOException ", ioe);
		}

		return sb.toString();
	}
}
