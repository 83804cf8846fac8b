/*
 * Shows the privacy statement as a dialog: the shared imprint layout gets a privacy title, a close
 * icon that dismisses it, and a transparent WebView filled with an HTML page from the app's
 * assets. The page is chosen from the app settings locale when a settings manager exists,
 * otherwise from the device default locale. If that localized file reads back empty, the file
 * named for a null locale is loaded instead. readFile turns an asset into a string, and
 * onCreateView uses it during view creation.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class PrivacyFragment extends DialogFragment implements View.OnClickListener{


    private WebView webView;
    /**
     * Static, so every instance shares one reference; each onCreateView replaces it with the
     * newest dialog's title view.
     */
    private static TextView title;
    private View iconClose;


    public static PrivacyFragment newInstance(Context context) {
        return new PrivacyFragment();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_imprint, container);
        // Title removal has to be requested before the dialog window builds its content, so it
        // happens while the view is created, not after it is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        title = (TextView) view.findViewById(R.id.dialog_title_text);
        title.setText(R.string.privacy_statement);
        iconClose = view.findViewById(R.id.imprint_icon_close);
        iconClose.setOnClickListener(this);

        webView = (WebView) view.findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType only exists from API level 11, so the call is guarded by the platform
        // version.
        if(Build.VERSION.SDK_INT > 11) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        Locale defaultLocale=Locale.getDefault();
        // The settings manager can be null, and in that case Locale.getDefault() stays in effect.
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(getActivity());
        if (settingsManager != null){
            defaultLocale = settingsManager.getAppSettings().getLocale();
        }

        // A missing asset makes readFile log the IOException and return an empty string, which
        // triggers the fallback below.
        String html = readFile("privacy/" + FileUtils.getFilename(defaultLocale,"privacy"));
        // fall back to the default-language page if no localized one exists
        if(html.isEmpty())
           html= readFile("privacy/" + FileUtils.getFilename(null,"privacy"));
        // The asset base URL lets relative links and images in the HTML resolve inside
        // assets/privacy; a null MIME type makes the WebView treat the data as text/html.
        webView.loadDataWithBaseURL("file:///android_asset/privacy/", html, null, "UTF-8", null);
        // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout's own
        // background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return view;
    }

    /**
     * Reads an asset as UTF-8 text and keeps a line break after each line; on IOException it logs
     * and returns what was read so far, possibly empty.
     */
    private String readFile(String filename) {
        StringBuilder buf= new StringBuilder();

        try {
            InputStream json = getActivity().getAssets().open(filename);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                // readLine strips line terminators, so '\n' is appended to keep the page's line
                // structure; a three-line file becomes "a\nb\nc\n".
                buf.append(str).append('\n');
            }

            in.close();
        } catch (IOException e) {
            Log.e("FaqFragment ", "IOException ", e);
        }

        return buf.toString();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

    }

}
