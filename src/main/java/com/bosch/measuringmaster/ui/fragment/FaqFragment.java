/*
 * Displays the FAQ as HTML in a dialog with a close icon. onCreateView inflates the layout, reads
 * the FAQ asset for the locale from the app settings (or the system locale when no settings
 * manager is available), falls back to the default FAQ file when that content is empty, and loads
 * the result into a WebView. The click handler is attached only to the close icon and just
 * dismisses the dialog.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.utils.FileUtils;

import java.util.Locale;

public class FaqFragment extends DialogFragment implements View.OnClickListener {

    public static FaqFragment newInstance(Context context) {
        return new FaqFragment();
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_faq, container);
        // Removing the title must happen before the dialog's content is set, which follows after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ImageView closeIcon = (ImageView) view.findViewById(R.id.icon_close);
        closeIcon.setOnClickListener(this);

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Fully transparent ARGB colour, so the transparent window background set below shows
        // through the page.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);
        // Software layer rendering is applied only on API levels above 11.
        if (Build.VERSION.SDK_INT > 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        Locale systemLocale = java.util.Locale.getDefault();
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(getActivity());
        String content = FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(settingsManager != null ? settingsManager.getAppSettings().getLocale() : systemLocale), getActivity());

        // fall back to the default FAQ file when the localized one is empty
        content = content.isEmpty() ? FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(null), getActivity()) : content;
        // The base URL makes relative links and images inside the FAQ HTML resolve against the faq
        // asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/faq/", content, null, "UTF-8", null);

        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

}
