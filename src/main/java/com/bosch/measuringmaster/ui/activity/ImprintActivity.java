/*
 * Shows the imprint page in a full-screen WebView, locked to portrait on phones. Like the FAQ
 * screen, it loads the asset for the app-settings locale and retries with the null-locale file
 * name when that text is empty. It sets the imprint asset folder as the base URL so relative
 * references resolve there. readFile does the asset reading and turns any read failure into empty
 * or partial text.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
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

public class ImprintActivity extends AbstractBaseActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Tablets keep the default orientation.
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The device locale is used only when no settings manager is available.
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(this);
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }
        String imprintPath = FileUtils.getFilename(locale, "imprint");
        String imprintContent = readFile("imprint/" + imprintPath);
        // An empty result is the only trigger for the retry with the null-locale file name.
        if (imprintContent.isEmpty()) {
            imprintPath = FileUtils.getFilename(null, "imprint");
            imprintContent = readFile("imprint/" + imprintPath);
        }
        // A null MIME type makes WebView treat the content as text/html.
        webView.loadDataWithBaseURL("file:///android_asset/imprint/", imprintContent, null, "UTF-8", null);
        setContentView(webView);

        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        setActionBarMode(33);

    }

    @Override
    public void onActionBarItemClick(View item) {
        if (item.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Reads an asset as UTF-8 and keeps a line break after each line. A missing or unreadable
     * file is logged and yields the text read so far, which is often empty and triggers the
     * caller's fallback.
     */
    private String readFile(String filename) {
        StringBuilder str = new StringBuilder();
        try {
            InputStream inputStream = getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, gets a trailing newline, so a file with any
                // content never comes back empty.
                str.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.e("AbstractBaseActivity", "IOException ", e);
        }

        return str.toString();
    }
}
