/*
 * Base activity for the app's screens. It builds one custom action bar per screen and shows the
 * items of a numbered mode. It keeps a static locale for all screens and reports the soft keyboard
 * opening or closing. It routes camera and gallery results to a one-shot ImageImporter and puts a
 * snapshot of the export settings back after an export. While the activity is resumed, it listens
 * to the laser-meter device manager and keeps the Bluetooth and Wi-Fi icons, device lists and
 * search panels of its subclasses' connection screens up to date.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.device.BluetoothConnectedDevice;
import com.bosch.measuringmaster.model.device.WifiConnectedDevice;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.ui.fragment.BluetoothSettingsDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.WifiInfoDetailFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.wifi.FTPClientMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the app's screens. It builds the custom action bar (title, navigation items, share,
 * undo/redo, Bluetooth and Wi-Fi icons) and shows the items of the requested action bar mode,
 * keeps the app-wide locale, watches the soft keyboard, imports images from the camera or the
 * gallery, shares exported files, restores the export settings after an export and drives the
 * Bluetooth and Wi-Fi device screens.
 */
public abstract class AbstractBaseActivity extends FragmentActivity implements View.OnClickListener,
        IBTDeviceManager.OnBTDeviceListener, BluetoothSettingsDialogFragment.OnBluetoothDeviceFragmentChangedLIstener {

    private static final String TAG = "AbstractBaseActivity";
    /**
     * Namespace that onCreateView uses to read a fragment's android:name attribute when the tag
     * has no class attribute.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /** Request code of openImportImageIntent for a picture (plan photo) and for other images. */
    private static final int REQUEST_IMPORT_PICTURE = 200;
    private static final int REQUEST_IMPORT_IMAGE = 100;
    /** Request codes of requestImageFromCamera / requestImageFromGallery. */
    private static final int REQUEST_IMAGE_FROM_CAMERA = 1201;
    private static final int REQUEST_IMAGE_FROM_GALLERY = 1202;
    /** Request code of the system Wi-Fi settings. */
    private static final int REQUEST_WIFI_SETTINGS = 45;

    /** How long the Bluetooth screen searches before it tells that no device was found. */
    private static final long BT_SEARCH_TIMEOUT_MS = 15000;

    /** The keyboard counts as open when it covers more than this part of the window. */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    /**
     * Number of screen pages that the no-argument getDynamicScreenScale passes on for this
     * display's height.
     */
    private static final float DEFAULT_SCREEN_PAGES = 4.0f;

    /**
     * Receives an image that the user took with the camera or picked from the gallery.
     */
    public interface ImageImporter {
        /** The gallery result; the image is the intent's data uri (or stream extra). */
        void importFileFromContentUri(Intent data);

        /** The camera result; the image was written to the given uri. */
        void importFileFromPath(Uri filePath);
    }

    /**
     * Is told when the soft keyboard opens or closes.
     */
    public interface OnSoftKeyboardListener {
        /**
         * Called with true when the keyboard starts covering more than the threshold part of the
         * window and with false when it stops; it is called only on a change, never twice in a row
         * with the same value.
         */
        void onSofKeyboardChanged(boolean isOpen);
    }

    /**
     * Static, so every screen and any static formatting code share it; it starts as the system
     * default and is replaced in each onCreate by the locale from the app settings, when they
     * exist.
     */
    private static Locale sLocale = Locale.getDefault();

    // Settings and managers
    protected AppSettings appSettings;
    protected ExportSettings exportSettings;
    /**
     * Set in onCreate; it stays null if the app gives no measurement manager.
     */
    protected IMeasurementManager measurementMgr;
    /**
     * Filled lazily by getBtManager; read it through that method, since the field may still be
     * null.
     */
    protected IBTDeviceManager btDeviceMgr;

    // Export settings as they were before an export changed them (restored by
    // setPreviousExportSettings).
    protected boolean notesCheckPrevious;
    protected boolean todoCheckPrevious;
    protected boolean anglesCheckPrevious;
    protected boolean selfMeasuredCheckBox;
    protected int positionPrevious;
    protected Unit unitPrevious;

    // Image import
    protected boolean cameraFlag;
    /**
     * Set only by requestImageFromCamera; onActivityResult uses it to build a file uri for the
     * camera result below Android N.
     */
    protected File mImageFile;
    private ImageImporter mImageImporter;
    /**
     * Uri the camera writes to; it is set by both openImportImageIntent and requestImageFromCamera
     * and read back in onActivityResult.
     */
    private Uri mCameraOutputUri;

    /**
     * Bound to the main looper, so the search timeout posted on it may touch views; it is created
     * in onCreate, so startThreadForTimer must not run before that.
     */
    protected Handler popUpWindowHandler;

    // Action bar
    private View mActionBarView;
    /**
     * Kept even while no action bar view exists, so setupActionBar can apply a mode that was
     * chosen earlier.
     */
    private int mActionBarMode;
    private boolean mShowActionBarTitle;
    private TextView mTitleView;
    protected View btnNavImport;
    protected View btnNavShare;
    protected View btnNavShareProcore;
    protected TextView text_nav_back;
    protected TextView text_customer_project_name;
    protected ImageView menuUndoButton;
    protected ImageView menuRedoButton;
    protected ImageView menuDeleteButton;
    protected ImageView iconWifi;
    private ImageView iconBluetooth;

    // Soft keyboard
    private OnSoftKeyboardListener mOnSoftKeyboardListener;
    private boolean mSoftKeyboardOpen;
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;

    // Wi-Fi (thermal camera) screen
    protected WifiManager wifiManager;
    protected WifiInfo wifiInfo;
    protected WifiConnectedDevice wifiConnected;
    protected FTPClientMgr ftpClientMgr;
    /**
     * Public flag for the "how to connect" pages; onDone sets it back to false.
     */
    public boolean isPagerOpen;
    protected boolean mIsWifiPopupOpen;
    protected RelativeLayout llNotActiveWifi;
    protected LinearLayout llDeviceWifi;
    protected Button btnSettingsWifi;
    protected LinearLayout connectedLayoutWifi;
    protected LinearLayout connectedDeviceListWifi;
    protected ProgressBar circularProgressbarWifi;
    protected ImageView imgConnectionWifi;
    /**
     * The bubble shown most recently by processWifiClick; onDone and onNext forward to it only
     * while it is still added.
     */
    private WifiInfoDetailFragment mWifiInfoDetailFragment;

    // Bluetooth screen (mIsBtPopupOpen: it is showing)
    protected boolean mIsBtPopupOpen;
    protected ViewGroup deviceListLayout;
    protected LinearLayout ll_no_bluetooth;
    protected LinearLayout ll_device;
    protected ProgressBar progressBar;
    protected ProgressBar progressBarSmall;
    protected ImageView img_connection;
    protected TextView txt_searching_device;
    protected TextView txt_no_bosch_device_found;
    protected LinearLayout open_location_services_layout;
    protected LinearLayout connectedLayout;
    protected LinearLayout connectedDeviceLayout;
    protected ImageView img_device;
    protected TextView txt_no_bluetooth;
    protected Button openLocationServicesButton;
    protected Typeface mFont_boschsans_medium;
    /**
     * The pending "nothing found" check; it is kept so that a new search and onDestroy can remove
     * it from the handler.
     */
    private Runnable mSearchTimeout;

    /**
     * Shared by every action bar item; it goes through actionBarClick, so subclasses that override
     * actionBarClick or onActionBarItemClick see each click.
     */
    private final View.OnClickListener mActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionBarClick(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen registers itself with the app here and again in onResume, so the app holds
        // the screen that was last created or resumed.
        MeasuringMasterApp app = MeasuringMasterApp.fromActivity(this);
        if (app != null) {
            app.setActivity(this);
        }
        ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(this);
        if (settingsManager != null) {
            appSettings = settingsManager.getAppSettings();
            exportSettings = settingsManager.getExportSettings();
        }
        // The locale is applied before super.onCreate, so the resource configuration already
        // carries the app language for the rest of the activity's setup.
        if (appSettings != null) {
            Locale locale = appSettings.getLocale();
            setLocale(locale);
            applyLocale(locale);
        }
        super.onCreate(savedInstanceState);
        measurementMgr = MeasuringMasterApp.getMeasurementManager(this);
        // wifiInfo is read once here; the Wi-Fi methods below read the connection info again
        // before they use it.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        popUpWindowHandler = new Handler(Looper.getMainLooper());
        // Snapshot of the export settings as they are when the screen opens;
        // setPreviousExportSettings restores it.
        rememberExportSettings();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started in onPostCreate, after the subclass's onCreate has run, and removed again in
        // onDestroy.
        watchSoftKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeasuringMasterApp app = MeasuringMasterApp.fromActivity(this);
        if (app != null) {
            app.setActivity(this);
        }
        setNavBluetoothImage();
        if (iconWifi != null) {
            setNavWifiImage();
            setNavWifiImageStatus();
        }
        // The screen in front hears the laser meter (connection, measurements).
        IBTDeviceManager manager = getBtManager();
        if (manager != null) {
            manager.addOnBTDeviceListener(this);
        }
    }

    @Override
    protected void onPause() {
        IBTDeviceManager manager = getBtManager();
        // Removed before super.onPause, so no device callback reaches a screen that is pausing.
        if (manager != null) {
            manager.removeOnBTDeviceListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A search timeout that is still pending would touch this screen's views after it is
        // destroyed, so it is taken off the handler.
        if (mSearchTimeout != null && popUpWindowHandler != null) {
            popUpWindowHandler.removeCallbacks(mSearchTimeout);
        }
        if (mKeyboardLayoutListener != null) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
        }
        super.onDestroy();
    }

    /** The app settings, read when the screen was created. */
    public AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * The support library's FragmentActivity would make every layout fragment a support fragment;
     * layout fragments of the platform's kind are left to the platform (a null here makes the
     * inflater ask the Activity itself).
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Only fragment tags are checked. The class name comes from the class attribute first and
        // from android:name second; any other tag, or a class that cannot be found, goes to the
        // support implementation.
        if ("fragment".equals(name)) {
            String className = attrs.getAttributeValue(null, "class");
            if (className == null) {
                className = attrs.getAttributeValue(ANDROID_NAMESPACE, "name");
            }
            if (className != null && isPlatformFragment(className)) {
                return null;
            }
        }
        return super.onCreateView(name, context, attrs);
    }

    private boolean isPlatformFragment(String className) {
        try {
            // Class.forName with initialize=false loads the class only to test its type, without
            // running its static initializers; a class that cannot be found counts as a support
            // fragment.
            return android.app.Fragment.class.isAssignableFrom(Class.forName(className, false, getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The locale of the app's language, used to format numbers and dates. */
    public static Locale getLocale() {
        return sLocale;
    }

    public static void setLocale(Locale locale) {
        if (locale != null) {
            sLocale = locale;
        }
    }

    /** Shows this screen's resources in the app language. */
    private void applyLocale(Locale locale) {
        // A null locale leaves both the default locale and the resources as they are.
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        // The resource configuration is updated only when its locale differs, so repeated onCreate
        // calls in the same language do not reconfigure the resources.
        if (!locale.equals(configuration.locale)) {
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    /**
     * The plan views' screen scale (millimetres per pixel) for a view of the given height showing
     * the plan height on the given number of pages.
     */
    public static float getDynamicScreenScale(int height, float screenPages) {
        // A height or page count of zero or below would give an infinite or negative scale, so a
        // fixed fallback of 60 / 4 = 15 is returned instead.
        if (height <= 0 || screenPages <= 0) {
            return 60f / 4f;
        }
        // The plan height in millimetres is spread over screenPages times the view height. For
        // example, a 1000-pixel view with 4 pages gives constPlanHeightMM / 4 / 1000 millimetres
        // per pixel.
        return (float) (AppSettings.constPlanHeightMM / screenPages / height);
    }

    /** The screen scale for this screen's display height. */
    public float getDynamicScreenScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return getDynamicScreenScale(metrics.heightPixels, DEFAULT_SCREEN_PAGES);
    }

    /**
     * Puts the app's action bar view in place. showTitle tells whether the screen's title is
     * shown; header is one of the ConstantsUtils header kinds (phone screens have their own
     * variants). setActionBarMode then chooses the items.
     */
    public void setupActionBar(boolean showTitle, int header) {
        // Screens without an action bar get no custom view; setActionBarMode then only stores the
        // mode.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        mShowActionBarTitle = showTitle;
        // The view is inflated once per screen. Later calls only change the color and the title
        // and apply the mode again, so click listeners and the view fields are not set twice.
        if (mActionBarView == null) {
            mActionBarView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.action_bar_custom, null);
            mTitleView = (TextView) mActionBarView.findViewById(R.id.text_nav_title);
            int[] items = {R.id.icon_nav_close, R.id.icon_nav_menu, R.id.img_back_btn, R.id.text_nav_back,
                    R.id.text_customer_project_name, R.id.text_nav_menu, R.id.icon_nav_arrow,
                    R.id.icon_nav_contact_us, R.id.icon_nav_video, R.id.menu_undo, R.id.menu_redo,
                    R.id.menu_delete, R.id.icon_nav_bluetooth, R.id.icon_nav_wifi, R.id.btn_nav_import,
                    R.id.btn_nav_share, R.id.btn_nav_share_procore};
            // Each id must exist in the layout, because findViewById returning null would throw
            // here.
            for (int id : items) {
                mActionBarView.findViewById(id).setOnClickListener(mActionBarClickListener);
            }
            btnNavImport = mActionBarView.findViewById(R.id.btn_nav_import);
            btnNavShare = mActionBarView.findViewById(R.id.btn_nav_share);
            btnNavShareProcore = mActionBarView.findViewById(R.id.btn_nav_share_procore);
            text_nav_back = (TextView) mActionBarView.findViewById(R.id.text_nav_back);
            text_customer_project_name = (TextView) mActionBarView.findViewById(R.id.text_customer_project_name);
            iconWifi = (ImageView) mActionBarView.findViewById(R.id.icon_nav_wifi);
            iconBluetooth = (ImageView) mActionBarView.findViewById(R.id.icon_nav_bluetooth);
            // Screens that have these buttons in their own layout keep theirs.
            if (menuUndoButton == null) {
                menuUndoButton = (ImageView) mActionBarView.findViewById(R.id.menu_undo);
            }
            if (menuRedoButton == null) {
                menuRedoButton = (ImageView) mActionBarView.findViewById(R.id.menu_redo);
            }
            if (menuDeleteButton == null) {
                menuDeleteButton = (ImageView) mActionBarView.findViewById(R.id.menu_delete);
            }
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mActionBarView.setBackgroundColor(ContextCompat.getColor(this,
                header == ConstantsUtils.DEFAULT_HEADER ? R.color.action_bar_default : R.color.boschBlueColor));
        mTitleView.setText(getTitle());
        // setActionBarMode may have been called before the view existed and then only stored the
        // mode, so the stored mode is applied now.
        setActionBarMode(mActionBarMode);
    }

    /**
     * Shows the action bar items of the given mode (the screens pass fixed numbers) and hides the
     * others.
     */
    public void setActionBarMode(int mode) {
        mActionBarMode = mode;
        // Without a view, the mode is only stored; setupActionBar applies it later.
        if (mActionBarView == null) {
            return;
        }
        boolean close = false, menu = false, imgBack = false, textBack = false, navTitle = false,
                overview = false, contact = false, video = false, undo = false, bluetooth = false,
                wifi = false, importData = false, share = false, procore = false;
        // Mode 0 leaves every item hidden, and any number not listed shows only the close icon.
        // For example, mode 4 shows back text, item name, overview, Bluetooth, share and procore.
        switch (mode) {
            case 1: // project overview, tablet
                contact = true;
                video = true;
                bluetooth = true;
                importData = true;
                break;
            case 2: // project overview, phone
                importData = true;
                break;
            case 4: // picture, tablet
                textBack = navTitle = overview = bluetooth = share = procore = true;
                break;
            case 8: // project details, tablet
                textBack = navTitle = bluetooth = true;
                break;
            case 11: // project details, phone
                menu = true;
                break;
            case 13: // picture, phone
                textBack = navTitle = overview = undo = bluetooth = share = procore = true;
                break;
            case 18: // material list
                imgBack = share = true;
                break;
            case 19: // calculator, note or to-do, phone
                textBack = navTitle = overview = bluetooth = share = procore = true;
                break;
            case 25: // calculator, note or to-do, tablet
                textBack = navTitle = overview = bluetooth = share = procore = true;
                break;
            case 26: // note or to-do, tablet
                textBack = navTitle = overview = bluetooth = true;
                break;
            case 28: // project details list with export, tablet
                textBack = navTitle = bluetooth = share = procore = true;
                break;
            case 29: // project details list with export, phone
                menu = share = procore = true;
                break;
            case 31: // thermal images, phone
                menu = share = procore = wifi = true;
                break;
            case 35: // thermal picture, phone
                textBack = navTitle = overview = undo = share = procore = true;
                break;
            case 36: // thermal images, tablet
                textBack = navTitle = share = procore = wifi = true;
                break;
            case 37: // thermal picture, tablet
                textBack = navTitle = overview = share = procore = true;
                break;
            case 38: // export settings
                imgBack = true;
                break;
            case 0:
                break;
            default: // settings, info and editing screens that only close
                close = true;
                break;
        }
        // Every item is set in each call, visible or gone, so items of the previous mode do not
        // stay on screen.
        showItem(R.id.icon_nav_close, close);
        showItem(R.id.icon_nav_menu, menu);
        showItem(R.id.img_back_btn, imgBack);
        showItem(R.id.text_nav_back, textBack);
        showItem(R.id.text_customer_project_name, navTitle);
        showItem(R.id.text_nav_menu, overview);
        // The overview text and its arrow are shown together.
        showItem(R.id.icon_nav_arrow, overview);
        showItem(R.id.icon_nav_contact_us, contact);
        showItem(R.id.icon_nav_video, video);
        showItem(R.id.menu_undo, undo);
        // Undo, redo and delete share one flag.
        showItem(R.id.menu_redo, undo);
        showItem(R.id.menu_delete, undo);
        showItem(R.id.icon_nav_bluetooth, bluetooth);
        showItem(R.id.icon_nav_wifi, wifi);
        showItem(R.id.btn_nav_import, importData);
        showItem(R.id.btn_nav_share, share);
        showItem(R.id.btn_nav_share_procore, procore);
        // The screen title is hidden only when the mode shows the item name and setupActionBar was
        // given showTitle=false. For example, mode 8 with showTitle=false shows the item name
        // alone, and mode 1 shows the title whatever showTitle is.
        mTitleView.setVisibility(mShowActionBarTitle || !navTitle ? View.VISIBLE : View.GONE);
        // The icons get their state only for modes that show them.
        if (bluetooth) {
            setNavBluetoothImage();
        }
        if (wifi) {
            setNavWifiImage();
            setNavWifiImageStatus();
        }
    }

    private void showItem(int id, boolean visible) {
        mActionBarView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title can change before setupActionBar has run; in that case setupActionBar takes
        // getTitle() later.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /** The name of the opened item (project, picture, calculator, note) in the action bar. */
    public void setNavTitle(String title) {
        if (text_customer_project_name != null) {
            text_customer_project_name.setText(title);
        }
        // The action bar title repeats the item name only when showTitle was set.
        if (mActionBarView != null && mShowActionBarTitle) {
            mTitleView.setText(title);
        }
    }

    /** The arrow beside the item name that opens and closes the item's details. */
    public ImageView getIconNavArrow() {
        // Null until setupActionBar has inflated the view.
        return mActionBarView != null ? (ImageView) mActionBarView.findViewById(R.id.icon_nav_arrow) : null;
    }

    /**
     * Slides a details panel in from the top or out again (at once without animation) and turns
     * the action bar's arrow with it.
     */
    protected void slideDetailsPanel(final View panel, final boolean show, boolean animate) {
        if (animate) {
            // The panel must already be measured. A panel whose measured height is still 0 moves
            // by nothing, so only the visibility changes.
            int height = panel.getMeasuredHeight();
            // Showing moves the panel from one panel height above its place to its place; hiding
            // moves it the other way. For example, with a height of 300 the y offset goes from
            // -300 to 0 when showing.
            TranslateAnimation translation = new TranslateAnimation(0, 0, show ? -height : 0, show ? 0 : -height);
            translation.setDuration(450);
            translation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel becomes visible at the start of a show, so it is seen sliding in,
                    // and gone at the end of a hide, so it stays visible while it slides out.
                    if (show) {
                        panel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        panel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            panel.startAnimation(translation);
        } else {
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (getIconNavArrow() != null) {
            // The arrow points down (180 degrees) while the panel is shown and goes back to 0 when
            // it is hidden, taking as long as the slide.
            getIconNavArrow().animate().setDuration(450).rotation(show ? 180.0f : 0.0f);
        }
    }

    /** Enables the share buttons only when there is something to export. */
    public void enableExportButton(boolean enabled) {
        // Either button may be null before setupActionBar; disabled buttons are drawn at half
        // opacity.
        for (View button : new View[]{btnNavShare, btnNavShareProcore}) {
            if (button != null) {
                button.setEnabled(enabled);
                button.setAlpha(enabled ? 1.0f : 0.5f);
            }
        }
    }

    /** Action bar item clicks, before the screen's onActionBarItemClick. */
    protected void actionBarClick(View v) {
        onActionBarItemClick(v);
    }

    /**
     * An action bar item was clicked. The base opens the Bluetooth and Wi-Fi screens; the
     * screens handle their other items and pass on to this.
     */
    public void onActionBarItemClick(View view) {
        int id = view.getId();
        // Any other id is left to the subclasses, which handle their items before passing the
        // click on here.
        if (id == R.id.icon_nav_bluetooth) {
            processBTClick();
        } else if (id == R.id.icon_nav_wifi) {
            processWifiClick(true);
        }
    }

    /** Clicks on action bar items reach actionBarClick also through this listener. */
    @Override
    public void onClick(View v) {
        // Subclasses may use the activity as the click listener of their own views; only views
        // inside the custom action bar view are routed here, and other clicks do nothing in the
        // base.
        if (isInActionBar(v)) {
            actionBarClick(v);
        }
    }

    private boolean isInActionBar(View v) {
        if (mActionBarView == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        // The parent chain is walked up to the root, so views nested at any depth inside the
        // action bar count.
        while (parent != null) {
            if (parent == mActionBarView) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /** Shows or hides a view, fading it. */
    protected void showViewAnimated(final View view, final boolean show) {
        if (view == null) {
            return;
        }
        // A running fade is cancelled first, so a quick hide-then-show does not end with the view
        // gone.
        view.animate().cancel();
        if (show) {
            // A view that is already visible fades up from its current alpha and is not reset to
            // 0, so it does not flicker.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(200).setListener(null);
        } else if (view.getVisibility() == View.VISIBLE) {
            // The view is set gone only once it is fully faded out; its alpha is then set back to
            // 1, so a later plain setVisibility(VISIBLE) shows it fully.
            view.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                }
            });
        }
    }

    /** Whether the device shows an on-screen navigation bar. */
    protected boolean hasNavBar() {
        return DeviceUtils.hasNavBar(this);
    }

    public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        mOnSoftKeyboardListener = listener;
    }

    /** The soft keyboard opened or closed; tells the listener. */
    protected void onSofKeyboardChanged(boolean isOpen) {
        if (mOnSoftKeyboardListener != null) {
            mOnSoftKeyboardListener.onSofKeyboardChanged(isOpen);
        }
    }

    private void watchSoftKeyboard() {
        final View decor = getWindow().getDecorView();
        mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();

            @Override
            public void onGlobalLayout() {
                // No height means no layout yet, so nothing is decided.
                int height = decor.getRootView().getHeight();
                if (height <= 0) {
                    return;
                }
                decor.getWindowVisibleDisplayFrame(visible);
                // covered is the part of the window below the visible frame. For example, with a
                // height of 2000 and a visible bottom of 1400, covered is 600, which is above 2000
                // * 0.15 = 300, so the keyboard counts as open; a 100-pixel navigation bar stays
                // below the threshold.
                int covered = height - visible.bottom;
                boolean open = covered > height * KEYBOARD_MIN_HEIGHT_RATIO;
                // The listener is told only on a change between open and closed, not on every
                // layout pass.
                if (open != mSoftKeyboardOpen) {
                    mSoftKeyboardOpen = open;
                    onSofKeyboardChanged(open);
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
    }

    /** Hides the soft keyboard. */
    public void closeSoftKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view's window token is used, so the hide request
            // still names this window.
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the soft keyboard and takes the focus from the field that had it. */
    public void hideSoftKeyboard() {
        // The focused view is taken before the keyboard is closed so its focus can be cleared
        // afterwards.
        View view = getCurrentFocus();
        closeSoftKeyboard();
        if (view != null) {
            view.clearFocus();
        }
    }

    public void startNextActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /**
     * Used when the storage permission is missing: the app starts again at its main screen, which
     * asks for the permission, and the given screen closes.
     */
    public void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes any screens above an existing main screen in the task, and NEW_TASK
        // starts it in a new task when none exists; the given screen is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void rememberExportSettings() {
        // Without export settings, the previous values keep their field defaults.
        if (exportSettings != null) {
            notesCheckPrevious = exportSettings.isExportNotes();
            todoCheckPrevious = exportSettings.isExportTodos();
            anglesCheckPrevious = exportSettings.isExportAngles();
            selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
            positionPrevious = exportSettings.getDecimalPlaces();
            unitPrevious = exportSettings.getUnit();
        }
    }

    /**
     * After an export on a phone: the export settings that the export dialog changed for this one
     * export are set back to the values they had before, unless the user changed them in the
     * export settings screen; then those become the values to keep.
     */
    public void setPreviousExportSettings() {
        if (exportSettings == null) {
            return;
        }
        // isSettingsChanged tells whether the user saved a change in the export settings screen
        // since the snapshot was taken.
        if (!exportSettings.isSettingsChanged()) {
            exportSettings.setExportNotes(notesCheckPrevious);
            exportSettings.setExportTodos(todoCheckPrevious);
            exportSettings.setExportAngles(anglesCheckPrevious);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheckBox);
            exportSettings.setDecimalPlaces(positionPrevious);
            // A null remembered unit leaves the current unit in place.
            if (unitPrevious != null) {
                exportSettings.setUnit(unitPrevious);
            }
            exportSettings.store();
        } else {
            // The user's new values become the snapshot that the next export restores.
            rememberExportSettings();
        }
        // The flag is reset in both branches, so the next export compares against the new
        // snapshot.
        exportSettings.setSettingsChanged(false);
    }

    /** Hands the exported PDF to a mail (or other sharing) app, with the name as subject. */
    protected void exportPdfViaMail(String filePath, String projectName) {
        // A null path means the PDF could not be made; the user sees the error and no share
        // starts.
        if (filePath == null) {
            Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_SUBJECT, projectName);
        share.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileURI(new File(filePath)));
        // The read grant lets the receiving app open the file's uri.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShareChooser(share);
    }

    /** Hands the exported JPEG pictures to a sharing app, with the name as subject. */
    protected void exportAsJpeg(ArrayList<Uri> uris, String name) {
        // A null or empty list starts no share.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        Intent share;
        // One picture uses ACTION_SEND with a single stream; two or more use ACTION_SEND_MULTIPLE
        // with the whole list.
        if (uris.size() == 1) {
            share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_SUBJECT, name);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShareChooser(share);
    }

    private void startShareChooser(Intent share) {
        // The chooser is opened only when at least one app can take the intent; otherwise a toast
        // tells the user that no app is found.
        if (share.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(Intent.createChooser(share, getString(R.string.email_header)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException ", e);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user take a photo (written to outputFileUri) or pick an image from the gallery. The
     * result comes to onActivityResult with request code 200 for a picture, else 100, or to the
     * importer when one is given.
     */
    public void openImportImageIntent(Uri outputFileUri, int titleId, boolean forPicture, ImageImporter importer) {
        mImageImporter = importer;
        mCameraOutputUri = outputFileUri;
        // The camera is offered as an extra entry of the gallery chooser, so the user picks either
        // source from one dialog.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, getString(titleId));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        // cameraFlag is set before the chooser starts and set back to false if it cannot start.
        cameraFlag = true;
        try {
            startActivityForResult(chooser, forPicture ? REQUEST_IMPORT_PICTURE : REQUEST_IMPORT_IMAGE);
        } catch (ActivityNotFoundException e) {
            cameraFlag = false;
            Log.e(TAG, "ActivityNotFoundException ", e);
        }
    }

    /** Takes a photo with the camera; the importer gets it through importFileFromPath. */
    public void requestImageFromCamera(ImageImporter importer) {
        File folder = FileUtils.getDataDir();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The time in milliseconds makes each photo name different, for example
        // camera_<millis>.jpeg, unless two photos are requested in the same millisecond.
        File photo = new File(folder, "camera_" + System.currentTimeMillis() + ".jpeg");
        // The importer, the output uri and the file are kept in fields because the result arrives
        // later in onActivityResult.
        mImageImporter = importer;
        mCameraOutputUri = FileUtils.getFileURI(photo);
        mImageFile = photo;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputUri);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraFlag = true;
        try {
            startActivityForResult(camera, REQUEST_IMAGE_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            cameraFlag = false;
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Picks an image from the gallery; the importer gets it through importFileFromContentUri. */
    public void requestImageFromGallery(ImageImporter importer) {
        mImageImporter = importer;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(gallery, null), REQUEST_IMAGE_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_IMAGE_FROM_CAMERA:
                // cameraFlag is cleared for every camera result, whether it succeeded or not.
                cameraFlag = false;
                if (resultCode == RESULT_OK && mImageImporter != null && mCameraOutputUri != null) {
                    // From Android N on, the uri given to the camera is passed on; below N, a file
                    // uri of the same photo is built from mImageFile.
                    mImageImporter.importFileFromPath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? mCameraOutputUri : Uri.fromFile(mImageFile));
                }
                // The importer is dropped after each result, so a later result never reaches an
                // old importer.
                mImageImporter = null;
                break;
            case REQUEST_IMAGE_FROM_GALLERY:
                if (resultCode == RESULT_OK && mImageImporter != null && data != null) {
                    mImageImporter.importFileFromContentUri(data);
                }
                mImageImporter = null;
                break;
            case REQUEST_IMPORT_PICTURE:
            case REQUEST_IMPORT_IMAGE:
                // Without an importer, the base does nothing here and leaves these request codes
                // to subclasses that override onActivityResult.
                if (mImageImporter != null) {
                    if (resultCode == RESULT_OK) {
                        // A gallery pick returns data with a uri; a camera capture returns no data
                        // uri, so the photo is read from the uri that was given to the camera.
                        if (data != null && data.getData() != null) {
                            mImageImporter.importFileFromContentUri(data);
                        } else if (mCameraOutputUri != null) {
                            mImageImporter.importFileFromPath(mCameraOutputUri);
                        }
                    }
                    mImageImporter = null;
                }
                break;
            default:
                break;
        }
    }

    /** Saves a new name that the edit dialog gave to the note or to-do with the identifier. */
    public void onEditSaveNameChanges(String identifier, String name) {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        // A null identifier or a missing project manager leaves every name unchanged.
        if (projectManager == null || identifier == null) {
            return;
        }
        // The note or to-do is looked up in the project that is currently selected in the app.
        ProjectModel project = projectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());
        if (project == null) {
            return;
        }
        // Notes are searched first. If the identifier matches a note, that note is renamed and
        // saved and the to-dos are not searched.
        NoteModel note = project.getNoteById(identifier);
        if (note != null) {
            note.setName(name);
            projectManager.saveNote(project, note);
            return;
        }
        NoteModel todo = project.getTodoById(identifier);
        if (todo != null) {
            todo.setName(name);
            projectManager.saveTodo(project, todo);
        }
    }

    private IBTDeviceManager getBtManager() {
        // The manager is taken from the app on first use and kept for later calls.
        if (btDeviceMgr == null) {
            btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(this);
        }
        return btDeviceMgr;
    }

    /** The Bluetooth icon: opens the laser meter connection screen. */
    public void processBTClick() {
        // The keyboard is closed before leaving so it does not stay open over the next screen.
        closeSoftKeyboard();
        startActivity(new Intent(this, BluetoothConnectionActivity.class));
    }

    /** Shows the Bluetooth icon as connected or not. */
    private void setNavBluetoothImage() {
        if (iconBluetooth == null) {
            return;
        }
        IBTDeviceManager manager = MeasuringMasterApp.getBTDeviceManager(this);
        // A missing manager counts as not connected.
        boolean connected = manager != null && manager.isConnected();
        iconBluetooth.setImageResource(connected ? R.drawable.ab_bluetooth_on : R.drawable.ab_bluetooth_off);
    }

    /** Starts auto connect to the saved laser meter again when none is connected. */
    public void resumeAutoConnect() {
        IBTDeviceManager manager = getBtManager();
        // Auto connect starts only when a manager exists, saving the connected device is turned on
        // and no device is connected; otherwise nothing happens.
        if (manager == null || appSettings == null || !appSettings.isSaveConnectedDevice() || manager.isConnected()) {
            return;
        }
        try {
            manager.startAutoConnect(appSettings.getConnectedDeviceUuid(), appSettings.getConnectedDeviceName());
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
        }
    }

    /** Bluetooth is on: search for laser meters and show the search state. */
    public void onBluetoothEnabled() {
        IBTDeviceManager manager = getBtManager();
        if (manager == null) {
            return;
        }
        // The device panel replaces the "Bluetooth off" panel only when the screen has both views.
        if (ll_no_bluetooth != null && ll_device != null) {
            ll_no_bluetooth.setVisibility(View.GONE);
            ll_device.setVisibility(View.VISIBLE);
        }
        try {
            manager.startDiscovery();
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            // If discovery cannot start, the list is not refreshed.
            return;
        }
        // Devices the manager already knows are listed at once, without waiting for the next list
        // callback.
        onDeviceListChanged(manager.getDeviceList());
    }

    /** After a while without a found device, the search screen tells so. */
    public void startThreadForTimer() {
        // A new search replaces any timeout that is still pending, so the full 15 seconds count
        // again from this call.
        if (mSearchTimeout != null) {
            popUpWindowHandler.removeCallbacks(mSearchTimeout);
        }
        mSearchTimeout = new Runnable() {
            @Override
            public void run() {
                // The check is skipped if the screen is finishing or has no search view.
                if (isFinishing() || txt_searching_device == null) {
                    return;
                }
                IBTDeviceManager manager = getBtManager();
                // Only an empty or missing list counts as "nothing found"; one device is enough to
                // leave the panels unchanged.
                boolean found = manager != null && manager.getDeviceList() != null && !manager.getDeviceList().isEmpty();
                if (!found) {
                    txt_searching_device.setVisibility(View.GONE);
                    if (txt_no_bosch_device_found != null) {
                        txt_no_bosch_device_found.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // The location services hint appears only while location (GPS) is off.
                    if (open_location_services_layout != null && !DeviceUtils.isGpsEnabled(AbstractBaseActivity.this)) {
                        open_location_services_layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        popUpWindowHandler.postDelayed(mSearchTimeout, BT_SEARCH_TIMEOUT_MS);
    }

    /** Shows Bluetooth as on or off on the connection screen. */
    public void updateViewStates() {
        IBTDeviceManager manager = getBtManager();
        if (manager == null || ll_no_bluetooth == null || ll_device == null) {
            return;
        }
        // Both conditions must hold; a device without Bluetooth support shows the "Bluetooth off"
        // panel.
        boolean enabled = manager.isBluetoothSupported() && manager.isBluetoothEnabled();
        ll_no_bluetooth.setVisibility(enabled ? View.GONE : View.VISIBLE);
        ll_device.setVisibility(enabled ? View.VISIBLE : View.GONE);
        setNavBluetoothImage();
    }

    /** Lists the connected laser meter (with its settings button) on the connection screen. */
    public void displayConnectedDevice() {
        if (connectedLayout == null || connectedDeviceLayout == null) {
            return;
        }
        final IBTDeviceManager manager = getBtManager();
        // The list is cleared first, so repeated calls do not add duplicate rows.
        connectedDeviceLayout.removeAllViews();
        // Without a connected device, the connected section, its icon and the small progress bar
        // are hidden.
        if (manager == null || !manager.isConnected() || manager.getConnectedMTBluetoothDevice() == null) {
            connectedLayout.setVisibility(View.GONE);
            if (img_connection != null) {
                img_connection.setVisibility(View.GONE);
            }
            if (progressBarSmall != null) {
                progressBarSmall.setVisibility(View.GONE);
            }
            return;
        }
        final MTBluetoothDevice device = manager.getConnectedMTBluetoothDevice();
        connectedLayout.setVisibility(View.VISIBLE);
        if (img_connection != null) {
            img_connection.setVisibility(View.VISIBLE);
        }
        if (progressBarSmall != null) {
            // The small progress bar, shown when a connection was requested, is hidden once a
            // device is connected.
            progressBarSmall.setVisibility(View.GONE);
        }
        if (img_device != null) {
            img_device.setImageResource(R.drawable.ic_bt_bosch_device);
        }
        View row = addDeviceRow(connectedDeviceLayout, device.getDisplayName(), true, R.drawable.ic_bt_bosch_device, false);
        View settings = row.findViewById(R.id.settings);
        // Only the connected device's row shows its settings button; addDeviceRow hides it for
        // every row.
        settings.setVisibility(View.VISIBLE);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("Device_Name", device.getDisplayName());
                args.putString("Device_Address", device.getAddress());
                args.putString("Device_Status", getString(R.string.connected));
                args.putInt("Device_Status_Color", ContextCompat.getColor(AbstractBaseActivity.this, R.color.connected_green));
                // The dialog receives this activity as its listener, which receives the dialog's
                // remove and rename actions through onRemoveBluetoothDevice and
                // onRenameBluetoothDevice.
                BluetoothSettingsDialogFragment dialog = BluetoothSettingsDialogFragment.newInstance(AbstractBaseActivity.this);
                dialog.setArguments(args);
                // The dialog is shown with the platform fragment manager, under the tag
                // "bluetooth_settings".
                dialog.show(getFragmentManager(), "bluetooth_settings");
            }
        });
    }

    /**
     * A device row: name, connection state and icon, the Wi-Fi mark for a camera network; the
     * settings button stays hidden.
     */
    private View addDeviceRow(ViewGroup list, String name, boolean connected, int iconId, boolean wifi) {
        // The row is inflated with attachToRoot=false and then added, so the inflater returns the
        // row itself rather than the list and the caller can reach its settings button.
        View row = LayoutInflater.from(this).inflate(R.layout.connected_device_list_item, list, false);
        CheckBox nameView = (CheckBox) row.findViewById(R.id.chkbxConnectedDevice);
        nameView.setText(name);
        if (mFont_boschsans_medium != null) {
            nameView.setTypeface(mFont_boschsans_medium);
        }
        TextView status = (TextView) row.findViewById(R.id.connection_status);
        // Connected rows get the connected text in green; other rows get the not-connected text in
        // light grey.
        status.setText(connected ? R.string.connected : R.string.not_connected);
        status.setTextColor(ContextCompat.getColor(this, connected ? R.color.connected_green : R.color.grey_light));
        ((ImageView) row.findViewById(R.id.img_bluetooth_device)).setImageResource(iconId);
        row.findViewById(R.id.wifi_view).setVisibility(wifi ? View.VISIBLE : View.GONE);
        // The settings button is always hidden here; displayConnectedDevice shows it for the
        // connected row.
        row.findViewById(R.id.settings).setVisibility(View.GONE);
        list.addView(row);
        return row;
    }

    @Override
    public void onRemoveBluetoothDevice(String name, String address) {
        IBTDeviceManager manager = getBtManager();
        // Only when the removed device is the connected one is auto connect stopped and the device
        // disconnected.
        if (manager != null && address != null && address.equals(manager.getConnectedDeviceAddress())) {
            manager.stopAutoConnect();
            manager.disconnect();
        }
        if (appSettings != null && address != null && address.equals(appSettings.getConnectedDeviceUuid())) {
            // Empty strings clear the saved device, so auto connect does not reach for it again.
            appSettings.setConnectedDevice("", "");
        }
        // The stored list is loaded by init; the entry for this name and address is then removed
        // from it.
        BluetoothConnectedDevice known = new BluetoothConnectedDevice();
        known.init(this);
        BluetoothConnectedDevice device = new BluetoothConnectedDevice();
        device.setName(name);
        device.setMacAddress(address);
        known.removeBtDevice(this, device);
        displayConnectedDevice();
    }

    @Override
    public void onRenameBluetoothDevice(String name, String address) {
        BluetoothConnectedDevice known = new BluetoothConnectedDevice();
        known.init(this);
        BluetoothConnectedDevice device = new BluetoothConnectedDevice();
        device.setName(name);
        device.setDisplayName(name);
        device.setMacAddress(address);
        known.renameBtDevice(this, device);
        IBTDeviceManager manager = getBtManager();
        // The live connection's name and the saved device name change only when the renamed
        // address is the connected device; the saved name is written only while saving the device
        // is turned on.
        if (manager != null && manager.getConnectedMTBluetoothDevice() != null
                && address != null && address.equals(manager.getConnectedMTBluetoothDevice().getAddress())) {
            manager.getConnectedMTBluetoothDevice().setDisplayName(name);
            if (appSettings != null && appSettings.isSaveConnectedDevice()) {
                appSettings.setConnectedDevice(address, name);
            }
        }
        displayConnectedDevice();
    }

    @Override
    public void onDeviceDisconnected() {
        // The callback may arrive off the main thread; runOnUiThread runs the update on the main
        // thread, directly when already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNavBluetoothImage();
                displayConnectedDevice();
            }
        });
    }

    @Override
    public void onDeviceConnected(final MTBluetoothDevice btDevice) {
        // The saved device is updated right away, before the view update is posted to the main
        // thread.
        if (btDevice != null && appSettings != null && appSettings.isSaveConnectedDevice()) {
            appSettings.setConnectedDevice(btDevice.getAddress(), btDevice.getDisplayName());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNavBluetoothImage();
                displayConnectedDevice();
                IBTDeviceManager manager = getBtManager();
                if (manager != null) {
                    // The list is redrawn so the newly connected device moves out of the found
                    // list.
                    onDeviceListChanged(manager.getDeviceList());
                }
            }
        });
    }

    /** Lists the found laser meters on the connection screen; a tap connects to one. */
    @Override
    public void onDeviceListChanged(final ArrayList<MTBluetoothDevice> devices) {
        // Nothing is drawn while the Bluetooth screen is not showing; the layout is checked again
        // inside, when the update runs.
        if (!mIsBtPopupOpen || deviceListLayout == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceListLayout == null) {
                    return;
                }
                final IBTDeviceManager manager = getBtManager();
                // The address is null while no device is connected, so then no device is skipped.
                String connectedAddress = manager != null && manager.isConnected() ? manager.getConnectedDeviceAddress() : null;
                deviceListLayout.removeAllViews();
                int shown = 0;
                if (devices != null) {
                    for (final MTBluetoothDevice device : devices) {
                        // The connected device is left out here because displayConnectedDevice
                        // lists it in its own section.
                        if (device.getAddress() != null && device.getAddress().equals(connectedAddress)) {
                            continue;
                        }
                        View row = addDeviceRow(deviceListLayout, device.getDisplayName(), false,
                                R.drawable.ic_bt_bosch_device, false);
                        View.OnClickListener connect = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (manager == null) {
                                    return;
                                }
                                try {
                                    // The small progress bar is shown until displayConnectedDevice
                                    // hides it again after the connection.
                                    manager.connect(device);
                                    if (progressBarSmall != null) {
                                        progressBarSmall.setVisibility(View.VISIBLE);
                                    }
                                } catch (BluetoothNotSupportedException e) {
                                    Toast.makeText(AbstractBaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        row.setOnClickListener(connect);
                        // The checkbox takes its own taps, so it needs the same listener for a tap
                        // on the name to connect.
                        row.findViewById(R.id.chkbxConnectedDevice).setOnClickListener(connect);
                        shown++;
                    }
                }
                // The searching text, the not-found text and the location hint are hidden only
                // once at least one row is shown; with no rows, the list hides and those panels
                // stay as they were.
                if (shown > 0) {
                    deviceListLayout.setVisibility(View.VISIBLE);
                    if (txt_searching_device != null) {
                        txt_searching_device.setVisibility(View.GONE);
                    }
                    if (txt_no_bosch_device_found != null) {
                        txt_no_bosch_device_found.setVisibility(View.GONE);
                    }
                    if (open_location_services_layout != null) {
                        open_location_services_layout.setVisibility(View.GONE);
                    }
                } else {
                    deviceListLayout.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    // The large progress bar stays visible while no device is listed.
                    progressBar.setVisibility(shown > 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Empty defaults for the device callbacks; subclasses override the ones they need.
     */
    @Override
    public void onMeasurementResult(DistanceMeasurement measurement) {
    }

    @Override
    public void onGISPictureProgress(int progress) {
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement measurement, boolean moreDataExpected) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement measurement, byte[] pictureData) {
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement measurement) {
    }

    @Override
    public void syncStarted() {
    }

    @Override
    public void syncFinished() {
    }

    @Override
    public void connectivityStatusChanged(int connectionStatus) {
        // The status value is not used; the icon is redrawn on the main thread from the manager's
        // current state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNavBluetoothImage();
            }
        });
    }

    private boolean isCameraNetwork(WifiInfo info) {
        // A null info or SSID counts as not being on the camera's network; otherwise the SSID must
        // contain the text GTC.
        return info != null && info.getSSID() != null && info.getSSID().contains("GTC");
    }

    /**
     * The Wi-Fi icon, or a screen that found no camera: while connected to the camera's network
     * and openImport is set, the thermal image import opens; otherwise the Wi-Fi connection
     * screen (on tablets a bubble at the Wi-Fi icon).
     */
    public void processWifiClick(boolean openImport) {
        closeSoftKeyboard();
        if (wifiManager != null) {
            // The connection info is read again on each click, so a network change since onCreate
            // is seen.
            wifiInfo = wifiManager.getConnectionInfo();
        }
        // The import opens only when the caller asks for it, Wi-Fi is on and the camera's network
        // is connected; every other case falls through to the connection screens.
        if (openImport && wifiManager != null && wifiManager.isWifiEnabled() && isCameraNetwork(wifiInfo)) {
            startActivity(new Intent(this, ThermalImagesImportActivity.class));
            return;
        }
        // The bubble is used only on tablets while the Wi-Fi icon is on screen, since it hangs at
        // the icon; otherwise the full connection screen opens.
        if (DeviceUtils.isTablet(this) && iconWifi != null && iconWifi.isShown()) {
            // The bubble hangs below the icon, kept a little inside the screen.
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            mWifiInfoDetailFragment = new WifiInfoDetailFragment();
            mWifiInfoDetailFragment.showAt(getSupportFragmentManager(), iconWifi, 0, 0, pad);
        } else {
            startActivity(new Intent(this, WifiConnectionActivity.class));
        }
    }

    /** The Wi-Fi icon shows whether the camera's network is connected. */
    public void setNavWifiImage() {
        if (iconWifi == null || wifiManager == null) {
            return;
        }
        // The icon shows as active only when Wi-Fi is on and the current network is the camera's.
        boolean camera = wifiManager.isWifiEnabled() && isCameraNetwork(wifiManager.getConnectionInfo());
        iconWifi.setImageResource(camera ? R.drawable.ic_wifi_active : R.drawable.ic_wifi_disable);
    }

    /** The Wi-Fi icon is dimmed while Wi-Fi is switched off. */
    public void setNavWifiImageStatus() {
        if (iconWifi == null || wifiManager == null) {
            return;
        }
        // The icon is drawn at half opacity while Wi-Fi is off and at full opacity while it is on.
        iconWifi.setAlpha(wifiManager.isWifiEnabled() ? 1.0f : 0.5f);
    }

    /** Shows the Wi-Fi panels of the connection screen for the current Wi-Fi state. */
    public void updateViews() {
        if (wifiManager == null) {
            return;
        }
        setNavWifiImage();
        if (llNotActiveWifi != null && llDeviceWifi != null) {
            // With Wi-Fi on, the device panel shows; with Wi-Fi off, the "not active" panel shows.
            // Both panels must exist for either to change.
            boolean on = wifiManager.isWifiEnabled();
            llNotActiveWifi.setVisibility(on ? View.GONE : View.VISIBLE);
            llDeviceWifi.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    /** Adds the camera network (SSID as the system reports it, in quotes) to the known devices. */
    public void wifiDeviceConnected(WifiInfo info) {
        // The known-devices store must be set by the subclass, and info must not be null, because
        // its SSID is read at once.
        if (wifiConnected == null) {
            return;
        }
        WifiConnectedDevice device = new WifiConnectedDevice();
        device.setSsid(info.getSSID());
        wifiConnected.addWifiDevice(this, device);
    }

    /** Lists the known camera networks and which one is connected. */
    public void displayWifiConnectedDevice() {
        if (wifiConnected == null || connectedLayoutWifi == null || connectedDeviceListWifi == null || wifiManager == null) {
            return;
        }
        // The connection info is read again, so the list reflects the current network.
        wifiInfo = wifiManager.getConnectionInfo();
        ArrayList<WifiConnectedDevice> devices = wifiConnected.getWifiDevices();
        connectedDeviceListWifi.removeAllViews();
        // A null list leaves the list empty and does not touch the other views.
        if (devices == null) {
            return;
        }
        boolean camera = isCameraNetwork(wifiInfo);
        connectedLayoutWifi.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
        connectedDeviceListWifi.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
        if (circularProgressbarWifi != null) {
            // The progress spinner keeps showing until there are known devices and the camera's
            // network is connected; then the connection image replaces it.
            circularProgressbarWifi.setVisibility(!devices.isEmpty() && camera ? View.GONE : View.VISIBLE);
        }
        if (imgConnectionWifi != null) {
            imgConnectionWifi.setVisibility(!devices.isEmpty() && camera ? View.VISIBLE : View.GONE);
        }
        for (WifiConnectedDevice device : devices) {
            String quoted = device.getSsid();
            if (quoted == null) {
                continue;
            }
            // The quotes around the SSID are stripped for display only. For example, "\"abc\"" is
            // shown as abc, while a one-character value or one without both quotes is shown as it
            // is.
            String ssid = quoted.length() > 1 && quoted.startsWith("\"") && quoted.endsWith("\"")
                    ? quoted.substring(1, quoted.length() - 1) : quoted;
            // The quoted SSID is compared with the system's SSID, and a row counts as connected
            // only while the Wi-Fi network is also connected.
            boolean connected = wifiInfo != null && quoted.equals(wifiInfo.getSSID()) && isConnectedViaWifi();
            addDeviceRow(connectedDeviceListWifi, ssid, connected,
                    connected ? R.drawable.ic_wifi_connected : R.drawable.ic_wifi_notconnected, true);
        }
    }

    private boolean isConnectedViaWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no Wi-Fi network info counts as not connected.
        NetworkInfo wifi = connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return wifi != null && wifi.isConnected();
    }

    /** Opens the system Wi-Fi settings; the result comes back with request code 45. */
    public void goToWifiSettings() {
        // The base does not handle request code 45 in onActivityResult; subclasses may.
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_WIFI_SETTINGS);
    }

    /** The "how to connect" pages' Done button on tablets: closes the pages in the Wi-Fi bubble. */
    public void onDone() {
        // The flag is cleared even when no bubble is showing.
        isPagerOpen = false;
        if (mWifiInfoDetailFragment != null && mWifiInfoDetailFragment.isAdded()) {
            mWifiInfoDetailFragment.onDoneButtonClicked();
        }
    }

    /** The "how to connect" pages' Next button on tablets: shows the second page in the bubble. */
    public void onNext() {
        // Without a bubble that is still added, Next does nothing.
        if (mWifiInfoDetailFragment != null && mWifiInfoDetailFragment.isAdded()) {
            mWifiInfoDetailFragment.onNextButtonClicked();
        }
    }
}
