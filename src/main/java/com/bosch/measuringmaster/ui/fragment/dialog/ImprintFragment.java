/*
 * Shows the imprint as HTML in a WebView inside an untitled dialog with a transparent background
 * and a close icon that dismisses it. The text is read from the app assets under the imprint
 * folder. It first uses the locale from the app settings, or the device default when no settings
 * manager is available. If that read yields nothing, it uses the file name for a null locale.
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

public class ImprintFragment extends DialogFragment implements View.OnClickListener {

    private static TextView title;
    private View iconClose;
    private WebView webView;

    public static ImprintFragment newInstance(Context context) {
        return new ImprintFragment();
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initializing our views
        View v = inflater.inflate(R.layout.fragment_dialog_imprint, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set-up title
        title = (TextView) v.findViewById(R.id.dialog_title_text);

        title.setText(R.string.imprint);

        iconClose = v.findViewById(R.id.imprint_icon_close);
        iconClose.setOnClickListener(this);

        webView = (WebView) v.findViewById(R.id.web_view);
        // A fully transparent colour lets the dialog's transparent window background show through
        // the page.
        webView.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Above Honeycomb the WebView is drawn with a software layer instead of a hardware
            // one.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Kept as the locale when MeasuringMasterApp returns no settings manager.
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(getActivity());
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }
        // first look for the right imprint file
        String localizedFile = FileUtils.getFilename(locale, "imprint");
        // readFile returns an empty string when the asset cannot be opened, which triggers the
        // fallback below.
        String localizedImprint = readFile("imprint/" + localizedFile);
        // if the file cannot be found then read the default file
        if (localizedImprint.isEmpty()) {
            // A null locale asks FileUtils for the non-localized name; if this read also fails,
            // the WebView gets empty content.
            localizedFile = FileUtils.getFilename(null, "imprint");
            localizedImprint = readFile("imprint/" + localizedFile);
        }
        // the loaded data includes all images -> otherwise not displayed correctly
        webView.loadDataWithBaseURL("file:///android_asset/imprint/", localizedImprint, null, "UTF-8", null);

        // Replaces the window's default background so that only the layout's own drawing is
        // visible.
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(transparent);

        return v;
    }

    /**
     * Reads an asset as UTF-8 into one string, keeping a line break after each line. On
     * IOException the text read so far, often empty, is returned.
     */
    private String readFile(String fileName) {
        StringBuilder body = new StringBuilder();
        try {
            // Opened relative to the assets root, so callers include the imprint/ prefix.
            InputStream inputStream = getActivity().getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String nextLine;
            while ((nextLine = in.readLine()) != null) {
                body.append(nextLine).append('\n');
            }
            in.close();
        } catch (IOException e) {
            // The failure is only logged; the caller sees it as empty or partial text.
            Log.e("FaqFragment ", "IOException ", e);
        }
        return body.toString();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Delegates unchanged to DialogFragment.show.
        super.show(manager, tag);
    }
}
