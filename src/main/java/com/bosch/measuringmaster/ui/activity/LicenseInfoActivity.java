/*
 * Displays a bundled HTML license page from the app assets in a full-screen WebView, locked to
 * portrait on phones, and closes when the action bar close icon is tapped. Load errors appear as a
 * short toast with WebView's error description. The options menu is created with no items, and the
 * settings item is consumed without doing anything.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class LicenseInfoActivity extends AbstractBaseActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Only the older onReceivedError overload is overridden, so the toast shows the
        // description string WebView passes to it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(LicenseInfoActivity.this, description,
                        Toast.LENGTH_SHORT).show();
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/App_License_Info_Measure_On.html");
        setContentView(webView);

        setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
        setActionBarMode(7);

    }

    @Override
    public void onActionBarItemClick(View item) {
        if (item.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Returning true without inflating a menu resource leaves the options menu with no items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no effect; every other item goes to the base class.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
