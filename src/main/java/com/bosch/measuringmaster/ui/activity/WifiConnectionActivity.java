/*
 * Runs the Wi-Fi connectivity screen. On creation it checks storage permission and binds the
 * views, and if the current network's SSID contains "GTC" it registers that network as a connected
 * device before listing connected devices. A two-page "how to connect" guide is shown in a
 * ViewPager with a Next/Done button and two indicator dots built at runtime. Opening the guide
 * hides the button and not-active layouts, and closing it restores them. The isPagerOpen flag is
 * shared with the lifecycle methods and stops onResume from refreshing the views or collapsing the
 * guide while it is open. The settings button opens the system Wi-Fi settings with request code
 * 45, and onActivityResult reads the connection again to decide whether to finish.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.device.WifiConnectedDevice;
import com.bosch.measuringmaster.ui.fragment.HowToConnectWifiDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.ScreenAdapter;
import com.bosch.measuringmaster.ui.fragment.dialog.Step1Fragment;
import com.bosch.measuringmaster.ui.fragment.dialog.Step2Fragment;
import com.bosch.measuringmaster.ui.fragment.dialog.WifiSettingsDialogFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.wifi.impl.FTPClientMgrImpl;

/**
 * This activity is used to manage devices connectivity.
 */
public class WifiConnectionActivity extends AbstractBaseActivity implements View.OnClickListener, WifiSettingsDialogFragment.OnWifiDeviceFragmentChangedListener, HowToConnectWifiDialogFragment.WifiSettingsChangedListener, Step2Fragment.DoneButtonClickListener, Step1Fragment.NextButtonClickListener {

    // HOW TO CONNECT -- PAGE ELEMENTS
    FrameLayout btnHowToConnectWifi;
    // ButtonLayout with howToConnect element
    RelativeLayout button_layout_wifi;
    /**
     * Bound to the same layout id as llNotActiveWifi, so both fields point to one view; the
     * guide's show and hide code uses this name.
     */
    RelativeLayout ll_not_active_wifi;
    /**
     * Static, so it is reachable as WifiConnectionActivity.pager without an instance; each
     * onCreate assigns it again from the current layout.
     */
    public static ViewPager pager;
    TextView dialog_title_text_wifi;
    Button next;
    ImageView ic_nav_close;
    private LinearLayout llPagerDots;
    /**
     * Holds the two indicator dots; it stays null until setupPagerIndidcatorDots runs when the
     * guide is first opened, which is why onDoneButtonClicked checks it for null.
     */
    private ImageView[] screenDotsPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity is restarted and none of the views or Wi-Fi
        // objects below are created, which is why onResume checks llNotActiveWifi and llDeviceWifi
        // for null.
        if (!DeviceUtils.checkStoragePermission(WifiConnectionActivity.this)) {
            restartActivity(WifiConnectionActivity.this);
        } else {
            setContentView(R.layout.activity_wifi);
            // This manager serves the whole screen: connection info, the enabled check in
            // onResume, and disabling a network in removeWifiDevice all go through it.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiConnected = new WifiConnectedDevice();
            // wifiConnected is initialised with this activity before removeWifiDevice later calls
            // its own removeWifiDevice on it.
            wifiConnected.init(this);
            ftpClientMgr = new FTPClientMgrImpl();

            llNotActiveWifi = (RelativeLayout) findViewById(R.id.ll_not_active_wifi);
            llDeviceWifi = (LinearLayout) findViewById(R.id.ll_device_wifi);
            dialog_title_text_wifi = (TextView) findViewById(R.id.dialog_title_text_wifi);
            ic_nav_close = (ImageView) findViewById(R.id.ic_nav_close);
            pager = (ViewPager) findViewById(R.id.pager_wifi);
            llPagerDots = (LinearLayout) findViewById(R.id.pager_dots);

            /* HOW TO CONNECT -- INTIATE PAGE ELEMENTS */
            btnHowToConnectWifi = (FrameLayout) findViewById(R.id.btn_how_to_connect_wifi);
            btnHowToConnectWifi.setOnClickListener(this);

           /* FTP SETTINGS -- INITIATE PAGE ELEMENT*/
            btnSettingsWifi = (Button) findViewById(R.id.btn_settings_wifi);
            btnSettingsWifi.setOnClickListener(this);
            connectedLayoutWifi = (LinearLayout) findViewById(R.id.connected_layout_wifi);
            connectedDeviceListWifi = (LinearLayout) findViewById(R.id.connected_device_list_wifi);
            circularProgressbarWifi = (ProgressBar) findViewById(R.id.circularProgressbar_wifi);
            imgConnectionWifi = (ImageView) findViewById(R.id.img_connection_wifi);
            button_layout_wifi = (RelativeLayout) findViewById(R.id.button_layout_wifi);
            ll_not_active_wifi = (RelativeLayout) findViewById(R.id.ll_not_active_wifi);
            next = (Button) findViewById(R.id.btn_wifi_next);

            // The close icon collapses the guide: it hides the pager, Next, both dots, the icon
            // and the title, and shows the button and not-active layouts again.
            ic_nav_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                    screenDotsPager[0].setVisibility(View.GONE);
                    screenDotsPager[1].setVisibility(View.GONE);
                    ic_nav_close.setVisibility(View.GONE);
                    dialog_title_text_wifi.setVisibility(View.GONE);
                    button_layout_wifi.setVisibility(View.VISIBLE);
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                }
            });

            // SET ACTION BAR SETTINGS
            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(27);
            setTitle(getResources().getString(R.string.wi_fi_connectivity));
            // The title and close icon belong to the guide and start hidden; the how-to button
            // click makes them visible.
            dialog_title_text_wifi.setVisibility(View.GONE);
            ic_nav_close.setVisibility(View.GONE);

         /* CHECK WIFI CONNECTION STATUS TO UPDATE FTP SETTINGS PAGE */
            wifiInfo = wifiManager.getConnectionInfo();
            // Only an SSID containing "GTC" counts as a device network; getSSID usually returns
            // the name wrapped in double quotes, and a substring check still matches it.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Runs after the possible registration above, so a network joined just now appears in
            // the list.
            displayWifiConnectedDevice();
        }
    }

    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.icon_nav_close:
                // Only the action bar close icon is handled here; it clears the guide flag and
                // ends the screen.
                isPagerOpen = false;
                finish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mIsWifiPopupOpen = false;
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are refreshed only when they were bound (the permission check passed) and the
        // guide is not open.
        if (llNotActiveWifi != null && llDeviceWifi != null) {
            if (!isPagerOpen) {
                updateViews();
                setNavWifiImage();
            }
        }
        /// REMOVE PAGER IF WIFI IS ENABLED
        if (wifiManager != null) {
            // With Wi-Fi on and the guide closed, onDoneButtonClicked is reused to force the
            // collapsed layout, for example after coming back from the system settings.
            if (wifiManager.isWifiEnabled()) {
                if (!isPagerOpen) {
                    onDoneButtonClicked();
                }
            }
        }

        // Uses the wifiInfo stored by onCreate or onActivityResult instead of asking the manager
        // again.
        if (wifiInfo.getSSID().contains("GTC")) {
            wifiDeviceConnected(wifiInfo);
        }

        if (!isPagerOpen) {
            displayWifiConnectedDevice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opening the guide hides the main layouts, shows the title and close icon, sets
            // isPagerOpen, and then builds the adapter and dots; setUpViewPagerWifi runs on every
            // open.
            case R.id.btn_how_to_connect_wifi:
                button_layout_wifi.setVisibility(View.GONE);
                ll_not_active_wifi.setVisibility(View.GONE);
                dialog_title_text_wifi.setVisibility(View.VISIBLE);
                ic_nav_close.setVisibility(View.VISIBLE);
                pager.setVisibility(View.VISIBLE);
                isPagerOpen = true;
                setUpViewPagerWifi();
                break;

            case R.id.btn_settings_wifi:
                goToWifiSettings();
                break;
        }
    }

    /**
     * Attaches a new ScreenAdapter and creates the dots before wiring the listeners, because
     * onPageSelected and the Next listener index screenDotsPager and need it filled.
     */
    public void setUpViewPagerWifi() {
        // SET VIEW PAGER ADAPTER
        ScreenAdapter adapter = new ScreenAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        setupPagerIndidcatorDots();
        screenDotsPager[0].setImageResource(R.drawable.selected_pager);
        next.setText(R.string.next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Click listener for next button on page indicator*/
                if (pager.getCurrentItem() == 1) {
                    // On the second page (index 1) Next acts as Done: it collapses the guide like
                    // the close icon and clears isPagerOpen.
                    pager.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                    screenDotsPager[0].setVisibility(View.GONE);
                    screenDotsPager[1].setVisibility(View.GONE);
                    ic_nav_close.setVisibility(View.GONE);
                    dialog_title_text_wifi.setVisibility(View.GONE);
                    button_layout_wifi.setVisibility(View.VISIBLE);
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    isPagerOpen = false;
                } else {
                    // From page 0 this moves to page 1, and onPageSelected then relabels the
                    // button to Done.
                    pager.setCurrentItem(1);
                }
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resets both dots and then highlights the selected one; for example, position 1
                // leaves dot 0 unselected and dot 1 selected. The bound of 2 matches the array
                // size.
                for (int i = 0; i < 2; i++) {
                    screenDotsPager[i].setImageResource(R.drawable.unselected_pager);
                }
                screenDotsPager[position].setImageResource(R.drawable.selected_pager);
                if (position == 0) {
                    next.setText(R.string.next);
                } else if (position == 1) {
                    next.setText(R.string.done);
                }
            }

            @Override
            public void onPageScrolled(int pos, float offset, int walk) {
            }

            @Override
            public void onPageScrollStateChanged(int pos) {
            }
        });
    }

    private void setupPagerIndidcatorDots() {
        // Creates exactly two wrap-content dots with 5-pixel side margins, each using the
        // unselected drawable at 40% alpha; tapping a dot only raises its alpha to 1 and does not
        // change the page.
        screenDotsPager = new ImageView[2];
        for (int i = 0; i < screenDotsPager.length; i++) {
            screenDotsPager[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            screenDotsPager[i].setLayoutParams(params);

            screenDotsPager[i].setImageResource(R.drawable.unselected_pager);
            screenDotsPager[i].setAlpha(0.4f);
            screenDotsPager[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(1);
                }
            });
            llPagerDots.addView(screenDotsPager[i]);
            // Keeps the dot row drawn above its sibling views, such as the pager.
            llPagerDots.bringToFront();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 45 is the request code from goToWifiSettings. On return, a "GTC" network is registered
        // and the screen finishes; any other network shows the not-active layout and hides the
        // device list.
        if (requestCode == 45) {
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
                llNotActiveWifi.setVisibility(View.GONE);
                finish();
            } else {
                // NOT CONNECTED
                llNotActiveWifi.setVisibility(View.VISIBLE);
                llDeviceWifi.setVisibility(View.GONE);
            }
        } else {
            // Any other request code shows the not-active layout and ends the screen.
            llNotActiveWifi.setVisibility(View.VISIBLE);
            llDeviceWifi.setVisibility(View.GONE);
            finish();
        }
    }

    @Override
    public void onRemoveWifiDevice(String connectedDeviceName) {
        removeWifiDevice(connectedDeviceName);
    }

    /**
     * Builds a WifiConnectedDevice with only the SSID set as the key for removal, disables the
     * current network if it is that device, and then redraws the list.
     */
    private void removeWifiDevice(String connectedDeviceName) {
        WifiConnectedDevice connectedDevice = new WifiConnectedDevice();
        connectedDevice.setSsid(connectedDeviceName);
        wifiConnected.removeWifiDevice(WifiConnectionActivity.this, connectedDevice);
        if (wifiManager.getConnectionInfo().getSSID() != null) {
            if (!wifiManager.getConnectionInfo().getSSID().isEmpty() || !wifiManager.getConnectionInfo().getSSID().equals("")) {
                // Strips the surrounding quotes that getSSID adds, for example "\"MyNet\"" becomes
                // MyNet; the substring needs at least two characters.
                String connectedSSID = wifiManager.getConnectionInfo().getSSID().substring(1, (wifiManager.getConnectionInfo().getSSID().length() - 1));
                if (connectedSSID.equals(connectedDevice.getSsid())) {
                    // Disables the network by its current id, and saveConfiguration stores that
                    // change.
                    wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                    wifiManager.saveConfiguration();
                }
            }
        }
        displayWifiConnectedDevice();
    }


    @Override
    public void wifiSettings() {
        // The how-to dialog's settings callback leads to the same system settings screen as the
        // button.
        goToWifiSettings();
    }

    @Override
    public void goToWifiSettings() {
        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The request code 45 is matched in onActivityResult.
        startActivityForResult(wifiSettings, 45);
    }

    @Override
    public void onDoneButtonClicked() {
        /* Callback interface used to provide directions to perform action on view elements once user clicks on done button*/
        pager.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        ic_nav_close.setVisibility(View.GONE);
        dialog_title_text_wifi.setVisibility(View.GONE);
        button_layout_wifi.setVisibility(View.VISIBLE);
        // The dots exist only after the guide has been opened once, so this check lets onResume
        // call the method on a fresh screen; unlike the close icon, this path leaves
        // ll_not_active_wifi unchanged.
        if (screenDotsPager != null) {
            screenDotsPager[0].setVisibility(View.GONE);
            screenDotsPager[1].setVisibility(View.GONE);
        }
        isPagerOpen = false;
    }

    /**
     * Paging is driven by the activity's own Next listener in setUpViewPagerWifi, so this callback
     * does nothing.
     */
    @Override
    public void onNextButtonClicked() {
        /* Callback interface used to provide directions to perform action on view elements once user clicks on next button */
    }
}
