/*
 * Shows the FAQ as HTML in a full-screen WebView with JavaScript enabled. It picks the asset file
 * for the app-settings locale and, when that file reads as empty, falls back to the file named for
 * a null locale. The base URL points at the faq asset folder, so relative links and images in the
 * page resolve there.
 */
package com.bosch.measuringmaster.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.util.Locale;

public class FaqActivity extends AbstractBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The device locale is used only when no settings manager is available.
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(this);
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }
        String FaqPath = "faq/" + FileUtils.getFAQFilename(locale);
        String FaqContent = FileUtils.readFAQFile(FaqPath, this);
        // Empty content is the only trigger for the fallback file.
        if (FaqContent.isEmpty()) {
            FaqPath = "faq/" + FileUtils.getFAQFilename(null);
            FaqContent = FileUtils.readFAQFile(FaqPath, this);
        }

        webView.loadDataWithBaseURL("file:///android_asset/faq/", FaqContent, null, "UTF-8", null);
        setContentView(webView);
        // The action bar is set up after the content view; its close icon finishes the screen.
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        setActionBarMode(24);
    }

    @Override
    public void onActionBarItemClick(View item) {
        if (item.getId() == R.id.icon_nav_close) {
            finish();
        }
    }
}
