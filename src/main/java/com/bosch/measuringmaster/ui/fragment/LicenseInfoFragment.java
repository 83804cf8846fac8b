/*
 * Shows the app's bundled licence HTML page from its assets in a WebView inside a dialog without a
 * title. A close icon dismisses the dialog. newInstance ignores its activity argument and returns
 * a plain instance. Both the web view and the dialog window get transparent backgrounds, so only
 * the layout's own drawing is visible.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.bosch.measuringmaster.R;

/**
 * The licence information of the app and the libraries it uses, as a dialog on tablets (phones
 * show LicenseInfoActivity).
 */
public class LicenseInfoFragment extends DialogFragment implements View.OnClickListener {

    public static LicenseInfoFragment newInstance(Activity activity) {
        return new LicenseInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set, so it comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_license_info, container, false);
        view.findViewById(R.id.license_info_icon_close).setOnClickListener(this);
        WebView webView = (WebView) view.findViewById(R.id.license_info_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/App_License_Info_Measure_On.html");
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * Only the close icon is registered with this listener, so any click dismisses the dialog.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }
}
