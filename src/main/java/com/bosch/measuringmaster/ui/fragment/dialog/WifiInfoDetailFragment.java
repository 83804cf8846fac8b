/*
 * Shows a bubble dialog, anchored to a navigation Wi-Fi icon, that compares the phone's current
 * Wi-Fi connection with a list of remembered networks held by a WifiConnectedDevice. It also
 * offers a two-page how-to-connect pager, a shortcut to the system Wi-Fi and location settings,
 * and on tablets a per-network panel with a remove action. onCreateView binds every view only when
 * DeviceUtils.checkStoragePermission passes. onResume registers four kinds of receivers under that
 * same check, and onPause unregisters them. Any network whose SSID contains "GTC" is added to the
 * list, and displayWifiConnectedDevice rebuilds one row per entry. The host activity's isPagerOpen
 * flag is shared state: opening the pager sets it, closing the pager clears it, and most redraws
 * are skipped while it is set.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.device.WifiConnectedDevice;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Acts as the callback target for the two pager pages (Next on the first page, Done on the second)
 * and for WifiSettingsDialogFragment's remove request. It also handles clicks for the buttons it
 * registers itself on.
 */
public class WifiInfoDetailFragment extends BaseDialogFragment implements Step1Fragment.NextButtonClickListener,Step2Fragment.DoneButtonClickListener,View.OnClickListener, CompoundButton.OnCheckedChangeListener, WifiSettingsDialogFragment.OnWifiDeviceFragmentChangedListener {

    /**
     * Width of the bubble in dp. getWidth converts it to pixels; at density 2.0 that gives 288 px.
     */
    private static final int WIDTH_DP = 144;
    /**
     * The anchor icon passed to showAt. updateViews swaps its drawable between active and
     * disabled. It stays null if the dialog is shown without showAt, and every use checks for
     * that.
     */
    public ImageView ic_wifi;
    ScreenAdapter mAdapter;
    ViewPager pager;
    Button next;
    FrameLayout btnSettingsWifiHowToConnect;
    RelativeLayout ll_not_active_wifi;
    RelativeLayout wifiSettingstablet;
    ImageView ic_wifi_popup_close;
    private Button removeButtonWifi;
    private TextView wifiTitleText, wifiDeviceName;
    private TextView wifiDeviceStatus;
    TextView connection_status;
    LinearLayout connectedDeviceListWifi;
    private WifiManager wifiManager;
    /**
     * Becomes true only when a rendered row matches the live connection. While it is true, the
     * location-services prompt is not re-shown by onResume, mLocationReceiver or the end of
     * displayWifiConnectedDevice.
     */
    boolean isWifiConnectedFlag = false;
    TextView wifi_title;
    private RelativeLayout headerLayoutWifi;
    TextView dialog_title_text_wifi;
    private Typeface mFont_boschsans_regular;
    protected Typeface mFont_boschsans_medium;
    RelativeLayout open_location_services_layout;
    protected Button openLocationServicesButton;
    private LinearLayout llDeviceWifi;
    ImageView wifi_tab_back_btn;
    private LinearLayout llPagerDots;
    private LinearLayout connectedLayoutWifi;
    Button btnSettingsWifi;
    RelativeLayout buttonLyout;
    Button cancelButtonWifi;
    private ProgressBar circularProgressbarWifi;
    ImageView imgConnectionWifi;
    ImageView ic_nav_close;
    private ImageView closeButtonWifi,wifiConnectionIcon;
    /**
     * Holds the pager indicator dots. It is created only by setupPagerIndidcatorDots, so it stays
     * null until the how-to-connect pager has been opened once; onDoneButtonClicked checks for
     * that.
     */
    private ImageView[] screenDotsPager;
    ImageView closeButtonTablet;
    private ImageView backButtonWifi;
    /**
     * A snapshot of the connection. It is refreshed by displayWifiConnectedDevice and
     * onActivityResult, and the receivers read it between refreshes.
     */
    protected WifiInfo wifiInfo;
    /**
     * Owns the remembered-network list. It is created and initialised in onCreateView, so add,
     * remove and display calls made before that are skipped by null checks.
     */
    protected WifiConnectedDevice wifiConnected;


    /**
     * anchorTo builds the positioning arguments from the icon and the offsets, and they must be
     * set before show. The icon is kept so updateViews can recolour it while the dialog is alive.
     */
    public void showAt(FragmentManager manager, ImageView ic_wifi,int x,int y,int pad) {
        this.setArguments(anchorTo(ic_wifi, x, y, pad));
        this.ic_wifi = ic_wifi;
        show(manager, "BubbleDialog");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_user_result;
    }

    @Override
    protected int getWidth() {
        // Scales the dp width by the screen density and truncates the result; at density 1.5, 144
        // dp becomes 216 px.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float density = displayMetrics.density;
        return (int) (WIDTH_DP * density);
    }

    @Override
    protected int getHeight() {
        // Lets the height follow the content, which changes as panels are shown and hidden.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the Wi-Fi layout into the container. When the permission check below fails,
        // nothing is bound: every view field stays null and the unbound view is still returned.
        final View v = inflater.inflate(R.layout.activity_wifi, container);

        // onResume and onPause repeat this exact check. That keeps receiver registration and view
        // access away from the null fields left when the check fails.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            pager = (ViewPager) v.findViewById(R.id.pager_wifi);
            next = (Button)v.findViewById(R.id.btn_wifi_next);
            next.setVisibility(View.GONE);
            llPagerDots = (LinearLayout)v.findViewById(R.id.pager_dots);
            btnSettingsWifiHowToConnect = (FrameLayout)v.findViewById(R.id.btn_how_to_connect_wifi);
            btnSettingsWifiHowToConnect.setOnClickListener(this);
            ll_not_active_wifi = (RelativeLayout)v.findViewById(R.id.ll_not_active_wifi);
            headerLayoutWifi = (RelativeLayout)v.findViewById(R.id.tablet_header_wifi);
            headerLayoutWifi.setVisibility(View.VISIBLE);
            dialog_title_text_wifi = (TextView)v.findViewById(R.id.dialog_title_text_wifi);
            dialog_title_text_wifi.setVisibility(View.GONE);
            wifi_tab_back_btn = (ImageView)v.findViewById(R.id.wifi_tab_back_btn);
            // Uses the application context to fetch WifiManager, so the manager does not hold on
            // to the activity.
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            llDeviceWifi = (LinearLayout)v.findViewById(R.id.ll_device_wifi);
            buttonLyout = (RelativeLayout)v.findViewById(R.id.button_layout_wifi);
            circularProgressbarWifi = (ProgressBar) v.findViewById(R.id.circularProgressbar_wifi);
            imgConnectionWifi = (ImageView) v.findViewById(R.id.img_connection_wifi);
            ImageView settings_btn = (ImageView) v.findViewById(R.id.wifi_tab_back_btn_settings);
            settings_btn.setOnClickListener(this);
            btnSettingsWifi = (Button)v.findViewById(R.id.btn_settings_wifi);
            btnSettingsWifi.setOnClickListener(this);
            wifiSettingstablet= (RelativeLayout)v.findViewById(R.id.wifiSettingsTablet);
            wifi_title= (TextView) v.findViewById(R.id.wifi_title_tablet);
            connectedLayoutWifi = (LinearLayout)v.findViewById(R.id.connected_layout_wifi);
            connectedDeviceListWifi = (LinearLayout)v.findViewById(R.id.connected_device_list_wifi);
            dialog_title_text_wifi = (TextView)v.findViewById(R.id.dialog_title_text_wifi);
            ic_nav_close = (ImageView)v.findViewById(R.id.ic_nav_close);
            dialog_title_text_wifi.setVisibility(View.GONE);
            ic_nav_close.setVisibility(View.GONE);
            closeButtonWifi = (ImageView)v.findViewById(R.id.closeButtonTablet);
            wifiConnectionIcon = (ImageView)v.findViewById(R.id.wifi_img_connected);
            closeButtonTablet = (ImageView)v.findViewById(R.id.closeButtonTablet);

            closeButtonTablet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            cancelButtonWifi = (Button)v.findViewById(R.id.wifi_cancel_button_tablet);

            // This first cancel listener only re-shows the device panel. deviceSettingsTabletWifi
            // replaces it with a dismissing listener when the per-network panel opens.
            cancelButtonWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    llDeviceWifi.setVisibility(View.VISIBLE);
                }
            });

            backButtonWifi = (ImageView)v.findViewById(R.id.wifi_tab_back_btn);
            wifiTitleText= (TextView) v.findViewById(R.id.wifi_title_tablet);
            wifiDeviceName = (TextView) v.findViewById(R.id.wifi_device_tab_name);
            wifiDeviceStatus = (TextView) v.findViewById(R.id.wifi_connection_status);
            removeButtonWifi = (Button) v.findViewById(R.id.wifi_remove_button_tablet);
            wifiSettingstablet= (RelativeLayout)v.findViewById(R.id.wifiSettingsTablet);
            open_location_services_layout = (RelativeLayout)v.findViewById(R.id.open_location_services_wifi_layout);
            openLocationServicesButton= (Button)v.findViewById(R.id.open_location_services_button);

            // Opens the system location settings. Once GPS is turned on, mLocationReceiver or the
            // next onResume hides this prompt.
            openLocationServicesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            // Both fonts are loaded once per view creation and reused for list rows and the tablet
            // settings panel.
            mFont_boschsans_regular = Typeface.createFromAsset( getActivity().getAssets(), "fonts/boschsans_regular.ttf");
            mFont_boschsans_medium = Typeface.createFromAsset( getActivity().getAssets(), "fonts/boschsans_medium.ttf");

            // Android usually returns the SSID wrapped in double quotes, for example "\"GTC_01\"".
            // A contains("GTC") check matches either way.
            wifiInfo = wifiManager.getConnectionInfo();
            wifiConnected = new WifiConnectedDevice();
            wifiConnected.init(getActivity());
            // Picks the initial panel from the current network. If the manager is available,
            // updateViews below overrides this choice from the Wi-Fi enabled state alone.
            if (wifiInfo.getSSID().contains("GTC")) {
                ll_not_active_wifi.setVisibility(View.GONE);
                llDeviceWifi.setVisibility(View.VISIBLE);

            } else {
                llDeviceWifi.setVisibility(View.GONE);
                ll_not_active_wifi.setVisibility(View.VISIBLE);

            }
            ic_wifi_popup_close = (ImageView)v.findViewById(R.id.ic_wifi_popup_close);
            ic_wifi_popup_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });
            // Adds the current GTC network to the remembered list before the list is drawn, so it
            // appears as a row straight away.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            displayWifiConnectedDevice();
            // Runs last, so when Wi-Fi is on the device panel ends up visible whatever the SSID
            // was, and when Wi-Fi is off the not-active panel does.
            updateViews();


            // Keeps this fragment instance, and with it the bound views and the
            // WifiConnectedDevice, across a configuration change.
            setRetainInstance(true);
        }

        return v;
    }

    /**
     * Wraps the SSID exactly as the platform returns it, quotes included, into a new record.
     * displayWifiConnectedDevice later strips the first and last characters for display.
     */
    public void wifiDeviceConnected(WifiInfo wifiInfo){
        WifiConnectedDevice wifiDevice = new WifiConnectedDevice();
        wifiDevice.setSsid(wifiInfo.getSSID());
        addWifiDeviceToList(wifiDevice);
    }

    @Override
    public void onRemoveWifiDevice(String ssid){
        removeWifiDevice(ssid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 45 is the one goToWifiSettings sends. The success path needs a GTC SSID and
        // the pager view in the activated state; it then records the network and closes the
        // dialog. Any other request code shows the not-active panel and dismisses.
        if (requestCode == 45) {
            // Re-reads the connection because the user may have switched networks in the settings
            // screen.
            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo.getSSID().contains("GTC") && (pager.isActivated())) {
                wifiDeviceConnected(wifiInfo);

                ll_not_active_wifi.setVisibility(View.GONE);
                llDeviceWifi.setVisibility(View.VISIBLE);
                dismiss();

            } else {
                llDeviceWifi.setVisibility(View.GONE);
                ll_not_active_wifi.setVisibility(View.VISIBLE);
            }
        }
        else{
            llDeviceWifi.setVisibility(View.GONE);
            ll_not_active_wifi.setVisibility(View.VISIBLE);
            dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Calls onResume again whenever the hint turns false or the fragment is not resumed. This
        // reruns the panel refresh and the receiver registrations below.
        if (!isVisibleToUser || !isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same guard as onCreateView; inside it the view fields are known to be bound.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            if (DeviceUtils.isGpsEnabled(getActivity())) {
                open_location_services_layout.setVisibility(View.GONE);
            } else if (!isWifiConnectedFlag) {
                open_location_services_layout.setVisibility(View.VISIBLE);
            }
            // Watches location-provider changes so the location prompt follows the GPS switch
            // while the dialog is open.
            getActivity().registerReceiver(mLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

            if (ll_not_active_wifi != null && llDeviceWifi != null) {
                // The host must be an AbstractBaseActivity, because its isPagerOpen flag and
                // nav-icon methods are used throughout. Nav updates are skipped while the
                // how-to-connect pager is showing.
                if(!((AbstractBaseActivity)getActivity()).isPagerOpen){
                    ((AbstractBaseActivity)getActivity()).updateViews();
                    ((AbstractBaseActivity)getActivity()).setNavWifiImage();
                }

            }

            // With Wi-Fi on and no pager showing, this collapses any leftover pager state.
            // onDoneButtonClicked needs the views bound by onCreateView.
            if (wifiManager != null && wifiManager.isWifiEnabled() && !((AbstractBaseActivity)getActivity()).isPagerOpen) {
                onDoneButtonClicked();
            }

            // Uses the snapshot from the last refresh rather than a fresh read;
            // displayWifiConnectedDevice below re-reads it.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            if(!((AbstractBaseActivity)getActivity()).isPagerOpen) {
                displayWifiConnectedDevice();
            }
            if(ic_wifi!=null) {
                ((AbstractBaseActivity)getActivity()).setNavWifiImage();
            }

            // for dynamic view change
            DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter(getResources().getString(R.string.connected)));
            // The broadcast actions are the texts of the connected and not_connected string
            // resources, so the sender must use the same strings. Both calls feed mReceiver.
            DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter(getResources().getString(R.string.not_connected)));

            // The connectivity receiver is registered only on API 24 and above. onPause repeats
            // the same version check so registration and unregistration stay paired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            }
            getActivity().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    @Override
    public void onPause() {
        // Must unregister exactly what onResume registered, under the same permission and API
        // checks. Context.unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            getActivity().unregisterReceiver(mLocationReceiver);
            getActivity().unregisterReceiver(mReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                getActivity().unregisterReceiver(mNetworkReceiver);
            }
            getActivity().unregisterReceiver(mWifiReceiver);
        }
        super.onPause();
    }

    /**
     * Handles the app-local connected/not-connected broadcasts. It refreshes the panels and the
     * nav icon, then redraws the list unless the pager is open.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateViews();

            if (!((AbstractBaseActivity) getActivity()).isPagerOpen) {
                displayWifiConnectedDevice();
            }

        }
    };

    // if network state changes dynamically, then update views accordingly in wifi dialog fragment
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        // Does the same refresh as mReceiver, but for system connectivity changes.
        @Override
        public void onReceive(Context context, Intent intent) {

            updateViews();

            if (!((AbstractBaseActivity) getActivity()).isPagerOpen) {
                displayWifiConnectedDevice();
            }

        }
    };

    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fallback 4 equals WifiManager.WIFI_STATE_UNKNOWN, so an intent without the extra
            // matches no case. The same is true of the enabling and disabling states; only the
            // final enabled and disabled states swap panels.
            final int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 4);
            switch (wifiStateExtra) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if(ll_not_active_wifi!=null && llDeviceWifi!=null){
                        if(!((AbstractBaseActivity)getActivity()).isPagerOpen){
                            ll_not_active_wifi.setVisibility(View.GONE);
                            llDeviceWifi.setVisibility(View.VISIBLE);

                        }
                    }
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    if(ll_not_active_wifi!=null && llDeviceWifi!=null){
                        if(!((AbstractBaseActivity)getActivity()).isPagerOpen) {
                            ll_not_active_wifi.setVisibility(View.VISIBLE);
                            llDeviceWifi.setVisibility(View.GONE);

                        }
                    }
                    break;
            }
            // Reads the cached wifiInfo, not the live connection. The display call below refreshes
            // the snapshot afterwards.
            if(wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            if(!((AbstractBaseActivity)getActivity()).isPagerOpen) {
                displayWifiConnectedDevice();
            }

        }
    };
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Mirrors the GPS logic in onResume. When GPS is off but a remembered network is
            // connected, the prompt is left as it is.
            if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (DeviceUtils.isGpsEnabled(getActivity())) {
                    open_location_services_layout.setVisibility(View.GONE);
                } else if (!isWifiConnectedFlag) {
                    open_location_services_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * The ssid here is compared with the live SSID after its first and last characters are cut
     * off; for example "\"GTC_01\"" becomes GTC_01. Only when they are equal is the current
     * network disabled and the configuration saved. The list is redrawn in every case.
     */
    private void removeWifiDevice(String ssid){
        WifiConnectedDevice wifiDevice = new WifiConnectedDevice();
        wifiDevice.setSsid(ssid);
        wifiConnected.removeWifiDevice(getActivity(), wifiDevice);
        if(wifiManager.getConnectionInfo().getSSID()!=null && (!(wifiManager.getConnectionInfo().getSSID().isEmpty()) || !(wifiManager.getConnectionInfo().getSSID().equals(""))) && (wifiManager.getConnectionInfo().getSSID().substring(1,wifiManager.getConnectionInfo().getSSID().length()-1).equals(wifiDevice.getSsid()))) {
            wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
            wifiManager.saveConfiguration();
        }
        displayWifiConnectedDevice();
    }

    private void addWifiDeviceToList(WifiConnectedDevice device) {
        // Skips the add when onCreateView has not yet created the list holder.
        if (wifiConnected!= null) {
            wifiConnected.addWifiDevice(getActivity(), device);
        }
    }

    public void goToWifiSettings(){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Request code 45 routes the return from Wi-Fi settings to the matching branch in
        // onActivityResult.
        startActivityForResult(intent,45);
    }

    public void displayWifiConnectedDevice() {
        // Both objects are set only in onCreateView, so this is a no-op before views exist or when
        // the permission check failed.
        if (wifiConnected != null && connectedLayoutWifi != null) {
            wifiInfo = wifiManager.getConnectionInfo();
            // get all connected device
            ArrayList<WifiConnectedDevice> wifiDeviceList = wifiConnected.getWifiDevices();
            if (wifiDeviceList != null) {
                if (wifiDeviceList.size() > 0) {
                    // With at least one entry, a tick replaces the spinner only while the live
                    // SSID contains "GTC". With no entries the list is hidden and the spinner
                    // shown.
                    connectedLayoutWifi.setVisibility(View.VISIBLE);
                    connectedDeviceListWifi.setVisibility(View.VISIBLE);

                    if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
                        circularProgressbarWifi.setVisibility(View.GONE);
                        imgConnectionWifi.setVisibility(View.VISIBLE);
                    } else {
                        circularProgressbarWifi.setVisibility(View.VISIBLE);
                        imgConnectionWifi.setVisibility(View.GONE);
                    }

                } else {
                    connectedLayoutWifi.setVisibility(View.GONE);
                    connectedDeviceListWifi.setVisibility(View.GONE);
                    circularProgressbarWifi.setVisibility(View.VISIBLE);
                    imgConnectionWifi.setVisibility(View.GONE);
                }
                // runOnUiThread runs the action at once when called on the main thread. That keeps
                // the clearing ahead of the addView calls queued below.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // clear views
                        connectedDeviceListWifi.removeAllViews();
                    }
                });

                // Cleared before the loop so that only a row matched in this pass can set it
                // again. The final GPS check depends on that.
                isWifiConnectedFlag = false;
                // display device details
                for (WifiConnectedDevice device : wifiDeviceList) {
                    final String DEVICE = device.getSsid();
                    // Assumes stored SSIDs keep the surrounding quotes, as wifiDeviceConnected
                    // stores them. For example "\"GTC_01\"" is displayed as GTC_01.
                    final String ssid = DEVICE.substring(1,DEVICE.length()-1);
                    Log.e("TAG", "DEVICE " + DEVICE);
                    final View view = View.inflate(getActivity(), R.layout.connected_device_list_item, null);
                    CheckBox wifiDeviceName = (CheckBox) view.findViewById(R.id.chkbxConnectedDevice);
                    // Reassigned for every row. The status runnables below read this field, so
                    // they style the current row only if they run before the next iteration.
                    connection_status= (TextView) view.findViewById(R.id.connection_status);
                    final ImageView img_bt_device = (ImageView) view.findViewById(R.id.img_bluetooth_device);
                    View dotView = view.findViewById(R.id.wifi_view);
                    dotView.setVisibility(View.VISIBLE);
                    wifiDeviceName.setTypeface(mFont_boschsans_medium);
                    wifiDeviceName.setText(ssid);
                    // The checked-change callback in this class has an empty body, so toggling a
                    // row has no effect.
                    wifiDeviceName.setOnCheckedChangeListener(this);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedDeviceListWifi.addView(view);
                        }
                    });

                    // check connection status of wifi device
                    if (device.getSsid().equals(wifiInfo.getSSID()) && isConnectedViaWifi()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isWifiConnectedFlag = true;
                                connection_status.setText(R.string.connected);
                                connection_status.setTextColor( ContextCompat.getColor(getActivity(),R.color.connected_green));
                                img_bt_device.setImageResource(R.drawable.ic_wifi_connected);
                                open_location_services_layout.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connection_status.setText(R.string.not_connected);
                                connection_status.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_light));
                                img_bt_device.setImageResource(R.drawable.ic_wifi_notconnected);
                            }
                        });
                    }
                    // settings button
                    ImageView settingsButton = (ImageView) view.findViewById(R.id.settings);
                    // The per-row settings icon is hidden. If it is tapped, the flag is set so
                    // deviceSettingsTabletWifi opens the per-network panel for this row.
                    settingsButton.setVisibility(View.GONE);
                    settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (DeviceUtils.isTablet(getActivity())) {
                                settingsBackButtonClicked = true;
                                deviceSettingsTabletWifi(DEVICE, connection_status);
                            }

                        }
                    });

                    // On tablets this runs once per row with the current flag. When the flag is
                    // false it restores the list layout; when it is true, each row in turn fills
                    // the panel and the last row's data stays.
                    if (DeviceUtils.isTablet(getActivity())) {
                        deviceSettingsTabletWifi(DEVICE, connection_status);
                    }
                }
                // Shows the location prompt only when GPS is off and no row was marked connected
                // in this pass.
                if ((!DeviceUtils.isGpsEnabled(getActivity())) && !isWifiConnectedFlag) {
                    open_location_services_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private boolean isConnectedViaWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        if (connectivityManager != null) {
            mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // Returns false when the service or the Wi-Fi NetworkInfo is unavailable, so such rows
        // show as not connected.
        return mWifi != null && mWifi.isConnected();
    }

    /**
     * The flag chooses between two layouts. When false, it hides the per-network panel and
     * restores the header, the buttons and, with Wi-Fi on, the device list. When true, it shows
     * the panel for the given network.
     */
    public void deviceSettingsTabletWifi(final String ssid, TextView status)
    {
        // Strips the quotes, so the name shown and removed is the bare SSID, for example GTC_01.
        final String deviceName = ssid.substring(1,ssid.length()-1);

        if (!settingsBackButtonClicked) {

            wifiSettingstablet.setVisibility(View.GONE);
            if (wifiManager.isWifiEnabled()){
                ll_not_active_wifi.setVisibility(View.GONE);
                llDeviceWifi.setVisibility(View.VISIBLE);

            }

            headerLayoutWifi.setVisibility(View.VISIBLE);

            settingsBackButtonClicked = false;
            buttonLyout.setVisibility(View.VISIBLE);

        }
        else {

            llDeviceWifi.setVisibility(View.GONE);
            headerLayoutWifi.setVisibility(View.GONE);
            wifiSettingstablet.setVisibility(View.VISIBLE);
            buttonLyout.setVisibility(View.GONE);

            wifiTitleText.setTypeface(mFont_boschsans_regular);
            wifiDeviceName.setText(deviceName);
            wifiDeviceName.setTypeface(mFont_boschsans_regular);
            // Copies text and colour from the row's status view, so the panel matches what the
            // list showed.
            wifiDeviceStatus.setText(status.getText().toString());
            wifiDeviceStatus.setTypeface(mFont_boschsans_regular);
            wifiDeviceStatus.setTextColor(status.getCurrentTextColor());

            // The icon is chosen by matching the status text against the two status strings. Any
            // other text leaves the previous icon in place.
            if (wifiDeviceStatus.getText().equals(getResources().getString(R.string.connected))){
                wifiConnectionIcon.setImageResource(R.drawable.ic_indicator_connected);
            }else if (wifiDeviceStatus.getText().equals(getResources().getString(R.string.not_connected))){
                wifiConnectionIcon.setImageResource(R.drawable.ic_indicator_notconnected);
            }

            // Works like removeWifiDevice with the unquoted name, then clears the flag and closes
            // the dialog.
            removeButtonWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WifiConnectedDevice wifiDevice = new WifiConnectedDevice();
                    wifiDevice.setSsid(deviceName);
                    wifiConnected.removeWifiDevice(getActivity(), wifiDevice);
                    if(wifiManager.getConnectionInfo().getSSID()!=null && (!(wifiManager.getConnectionInfo().getSSID().isEmpty()) || !(wifiManager.getConnectionInfo().getSSID().equals(""))) && (wifiManager.getConnectionInfo().getSSID().substring(1,wifiManager.getConnectionInfo().getSSID().length()-1).equals(wifiDevice.getSsid()))) {
                        wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                        wifiManager.saveConfiguration();
                    }
                    displayWifiConnectedDevice();
                    settingsBackButtonClicked = false;
                    dismiss();

                }

            });
            // Replaces the listener set in onCreateView, so while the panel is open cancel closes
            // the dialog instead of re-showing the list.
            cancelButtonWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    settingsBackButtonClicked=false ;
                    dismiss();
                }
            });

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_how_to_connect_wifi:
                // Hides both panels and the buttons and shows the pager. It also marks the pager
                // as open, which pauses list redraws in onResume and the receivers.
                if (llDeviceWifi.isShown()) {
                    llDeviceWifi.setVisibility(View.GONE);
                }
                buttonLyout.setVisibility(View.GONE);
                ll_not_active_wifi.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                ((AbstractBaseActivity)getActivity()).isPagerOpen = true;
                setUpViewPagerWifi();

                break;
            case R.id.btn_cancel:
            case R.id.closeButtonTablet:
                settingsBackButtonClicked=false ;
                dismiss();
                break;
            case R.id.btn_settings_wifi:
                goToWifiSettings();
                break;
            // Returns from the per-network panel: with the flag cleared, the redraw on tablets
            // calls deviceSettingsTabletWifi in its list mode.
            case R.id.wifi_tab_back_btn_settings:

                settingsBackButtonClicked=false ;
                displayWifiConnectedDevice();
                break;
        }
    }

    /**
     * True selects the per-network panel branch of deviceSettingsTabletWifi. Every close, cancel,
     * remove and back path shown here sets it back to false.
     */
    protected boolean settingsBackButtonClicked = false ;

        /**
         * Builds a fresh adapter on every call and appends a new pair of dots. The first dot
         * starts selected and the Next button is shown.
         */
        public void setUpViewPagerWifi() {
        mAdapter = new ScreenAdapter(getChildFragmentManager());
        pager.setAdapter(mAdapter);
        setupPagerIndidcatorDots();
        screenDotsPager[0].setImageResource(R.drawable.selected_pager);
        next.setText(R.string.next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // On the second page Next acts as Done: it hides the pager, the dots and the
                // title, shows the not-active panel and clears isPagerOpen. On the first page it
                // advances.
                if (pager.getCurrentItem() == 1) {

                    pager.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);

                    screenDotsPager[0].setVisibility(View.GONE);
                    screenDotsPager[1].setVisibility(View.GONE);
                    ic_nav_close.setVisibility(View.GONE);
                    dialog_title_text_wifi.setVisibility(View.GONE);
                    buttonLyout.setVisibility(View.VISIBLE);
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    ((AbstractBaseActivity)getActivity()).isPagerOpen = false;
                }else {

                    pager.setCurrentItem(1);
                }
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // The dot array has exactly two entries, so the adapter must yield no more than
                // two pages. A higher position would index past the array.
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
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void  setupPagerIndidcatorDots() {

        // Two dots, one for each pager page.
        screenDotsPager = new ImageView[2];

        for (int i = 0; i < screenDotsPager.length; i++) {

            screenDotsPager[i] = new ImageView(getActivity());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            params.setMargins(5, 0, 5, 0);
            screenDotsPager[i].setLayoutParams(params);
            screenDotsPager[i].setImageResource(R.drawable.unselected_pager);
            screenDotsPager[i].setAlpha(0.4f);
            screenDotsPager[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tapped dot changes only its own alpha to full; it does not change the
                    // page.
                    view.setAlpha(1);
                }
            });

            llPagerDots.addView(screenDotsPager[i]);
            llPagerDots.bringToFront();

        }

    }





    /**
     * Called from onCreateView and both status receivers. It reads the live connection rather than
     * the cached wifiInfo and never touches the remembered list.
     */
    public void updateViews() {


        // update views based on setting of wifi
        if(wifiManager!=null) {
            // The nav icon shows active only when Wi-Fi is on and the current SSID contains "GTC";
            // with Wi-Fi on the device panel is shown, with Wi-Fi off the not-active panel.
            if (wifiManager.isWifiEnabled()) {
                if (wifiManager.getConnectionInfo().getSSID().contains("GTC")) {
                    if(ic_wifi!=null)
                    ic_wifi.setImageResource(R.drawable.ic_wifi_active);
                } else {
                    if(ic_wifi!=null)
                    ic_wifi.setImageResource(R.drawable.ic_wifi_disable);
                }
                if (ll_not_active_wifi!= null && llDeviceWifi != null) {
                    ll_not_active_wifi.setVisibility(View.GONE);
                    llDeviceWifi.setVisibility(View.VISIBLE);


                }

            } else {
                if(ic_wifi!=null)
                ic_wifi.setImageResource(R.drawable.ic_wifi_disable);

                if (ll_not_active_wifi!= null && llDeviceWifi != null) {
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    if (llDeviceWifi.isShown()) {
                        llDeviceWifi.setVisibility(View.GONE);
                    }
                    llDeviceWifi.setVisibility(View.GONE);

                }

            }
        }

    }

    @Override
    public void onDoneButtonClicked() {
        // Reached from the second page's Done callback and from onResume. It needs the views bound
        // in onCreateView. Clearing isPagerOpen lets onResume and the receivers redraw the list
        // again.
        ic_nav_close.setVisibility(View.GONE);
        dialog_title_text_wifi.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        ll_not_active_wifi.setVisibility(View.VISIBLE);
        buttonLyout.setVisibility(View.VISIBLE);
        next.setVisibility(View.GONE);
        // The dots exist only after the pager has been opened once.
        if(screenDotsPager!=null) {
            screenDotsPager[0].setVisibility(View.GONE);
            screenDotsPager[1].setVisibility(View.GONE);
        }
        ((AbstractBaseActivity)getActivity()).isPagerOpen = false;
    }

    @Override
    public void onNextButtonClicked() {
            // The pager is bound only in onCreateView; this moves to the second page when the
            // first page reports Next.
            if(pager!=null){
                pager.setCurrentItem(1);
            }
        }


    }
