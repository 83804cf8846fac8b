/*
 * Static helpers that read display geometry, orientation and device state from Android system
 * services and resources, plus a few unit and angle conversions. Many orientation helpers share
 * one test: a tablet whose configuration orientation disagrees with its display rotation
 * (landscape at rotation 0/180, or portrait at 90/270) is treated as landscape-natural, and sizes
 * or angles are swapped or remapped for it. Several methods cast the Context to Activity or read
 * the current activity from the application class's getActivity(), so they need an Activity-backed
 * context with a live window. The install UUID is created once in a private file and cached in a
 * static field of ConstantsUtils under the class lock.
 */
package com.bosch.measuringmaster.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Log tag used by the reflection error logging in getActualScreenArea.
     */
    private static final String TAG = "DeviceUtils";

    /**
     * Overwrites the caller's Point in place with the default display's pixel width and height. No
     * swapping is done, so the values follow the current orientation.
     */
    public static void getDisplaySize(Context context , Point point)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        point.x = metrics.widthPixels;
        point.y = metrics.heightPixels;
    }

    /**
     * Normalises the display size to a fixed orientation. On a landscape-natural tablet x becomes
     * the longer side; otherwise x becomes the shorter side. For example, a phone held sideways
     * with 1920x1080 metrics yields x=1080, y=1920.
     */
    public static void getDisplaySizeBasedOnOrientation(Context context, Point point)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        point.x = metrics.widthPixels;
        point.y = metrics.heightPixels;

        // The cast throws ClassCastException unless the context is an Activity.
        int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();

        // If Device is tab
        if (isTablet(context)) {

            // Landscape configuration at rotation 0/180, or portrait at 90/270, marks a
            // landscape-natural tablet. For example, a 1280x800 tablet in landscape at ROTATION_0
            // yields x=1280, y=800.
            if ((isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

                //Default to landscape
                if (metrics.widthPixels > metrics.heightPixels) {
                    point.x = metrics.widthPixels;
                    point.y = metrics.heightPixels;
                }
                else {
                    point.x = metrics.heightPixels;
                    point.y = metrics.widthPixels;
                }
            }
            else {
                //Default to Portrait
                if (metrics.widthPixels < metrics.heightPixels) {
                    point.x = metrics.widthPixels;
                    point.y = metrics.heightPixels;
                }
                else {
                    point.x = metrics.heightPixels;
                    point.y = metrics.widthPixels;
                }
            }
        }
        else {
            //Default to Portrait
            if (metrics.widthPixels < metrics.heightPixels) {
                point.x = metrics.widthPixels;
                point.y = metrics.heightPixels;
            }
            else {
                point.x = metrics.heightPixels;
                point.y = metrics.widthPixels;
            }
        }
    }

    /**
     * Prefers the resource-qualified R.bool.isTablet value. If that lookup throws, it falls back
     * to the configuration's screen size class.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = false;

        try {
            xlarge = context.getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) {
            e.printStackTrace();
            // The size classes are ordered SMALL < NORMAL < LARGE < XLARGE, so both LARGE and
            // XLARGE count as tablets here.
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            xlarge  = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        return xlarge;
    }

    /**
     * Reads the configuration orientation, which describes the current window. The raw display
     * rotation is a separate value that the callers compare against this one.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the whole file into a buffer sized by the file length and decodes it with the platform
     * default charset. This is the same charset writeUUID encodes with, so the 36-character string
     * round-trips unchanged.
     */
    private static String readUUID(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Sizes a ListView tall enough to show every adapter row at once. It sums each row's measured
     * height and adds one divider between each pair of rows. Example: three rows of 100 px with 2
     * px dividers give 300 + 2*2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        if(listView == null) return;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The previous row is passed back as convertView. An adapter that recycles it measures
        // every row with one view, one row at a time.
        View view = null;

        // The spec carries the list's current width in UNSPECIFIED mode, so children may take any
        // width. Before the list is laid out, getWidth() is 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < listAdapter.getCount(); i++) {

            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Gives the first row layout params so measure() has params to read. If the
                // adapter returns the passed view, later rows keep them.
                view.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider count is rows minus one. With an empty adapter the loop does not run, and
        // the height becomes minus one divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Asks for a new layout pass so the changed height takes effect.
        listView.requestLayout();
    }

    /**
     * Parses the stored string. This throws IllegalArgumentException if the file does not hold a
     * valid UUID string.
     */
    public static UUID UUID(Context context) {
        return java.util.UUID.fromString(UUIDString(context));
    }

    /**
     * Synchronized on the class, so concurrent first calls create and read the file only once. The
     * value is then cached in ConstantsUtils.sUUID for the process lifetime. The file lives in
     * internal storage and persists across launches. Any I/O failure becomes a RuntimeException
     * and leaves the cache null, so the next call tries again.
     */
    public synchronized static String UUIDString(Context context) {
        if (ConstantsUtils.sUUID == null) {
            final File installation = new File(context.getFilesDir(), "DEVICE_UUID");
            try {
                // The file is written only when it is absent, which keeps the id stable from
                // launch to launch.
                if (!installation.exists())
                    writeUUID(installation);
                ConstantsUtils.sUUID = readUUID(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return ConstantsUtils.sUUID;
    }

    /**
     * Stores a new random UUID as its 36-character text form, encoded with the platform default
     * charset.
     */
    private static void writeUUID(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = java.util.UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Maps the display rotation to degrees. ROTATION_270 becomes -90 rather than 270, and
     * ROTATION_0 or any other value becomes 0. Callers compare the result with -90, 0, 90 and 180.
     */
    public static int getScreenRotationAngle(Context context)
    {
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

        int rotationAngle = 0;
        int rotation = display.getRotation();

        switch (rotation)
        {
            case Surface.ROTATION_90:
                rotationAngle = 90;
                break;
            case Surface.ROTATION_180:
                rotationAngle = 180;
                break;
            case Surface.ROTATION_270:
                rotationAngle = -90;
                break;
        }

        return rotationAngle;
    }

    /**
     * Returns a flag, not an angle. It is true only on a tablet with rotation enabled whose
     * rotation pairs with its orientation in the usual way: landscape at 90/270 or portrait at
     * 0/180. This is the complement of the landscape-natural test.
     */
    public static boolean getDeviceRotationAngle(Context context, boolean isRotateScreenEnabled){

        boolean trueDegree = false;
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if (isTablet(context) && isRotateScreenEnabled) {
            if ((isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) || (!isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))) {
                trueDegree = true;
            }
        }

        return trueDegree;
    }

    /**
     * Applies the landscape-natural test, but reads the rotation from the application's current
     * activity rather than from the context. It always returns false on non-tablets.
     */
    public static boolean isLandscapeHeadedTab(Context context)
    {
        Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if (isTablet(context) && ((isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))))
            return true;
        else
            return false;
    }

    /**
     * Applies the opposite pairing. For a tablet, whose orientation and rotation come from the
     * same window, exactly one of this method and isLandscapeHeadedTab is true at each of the four
     * rotations.
     */
    public static boolean isLandscapeHeadedTabForPortrait(Context context)
    {
        Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if (isTablet(context) && ((!isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))))
            return true;
        else
            return false;
    }

    /**
     * Maps an EXIF orientation to 1, 3 or 0. This mapping applies only for the one manufacturer
     * string checked below. There, the mapping depends on whether the tablet is landscape-natural.
     * Example: EXIF ROTATE_270 on a landscape-natural tablet gives 1, and NORMAL on any other
     * device gives 1. For every other manufacturer, the result is 1 or 0 from
     * isRotateScreenEnabled, whatever the value.
     */
    public static int getCameraOrientationAngle(Context context, int value, boolean isRotateScreenEnabled)
    {
        // equals is case-sensitive, so only an exact match of Build.MANUFACTURER takes this
        // branch.
        if (android.os.Build.MANUFACTURER.equals("samsung"))
        {
            Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            if (isTablet(context) && ((isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))))
            {
                switch (value)
                {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 1;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 3;
                    default:
                        return 0;
                }
            }
            else
            {
                switch (value)
                {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 1;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 3;
                    default:
                        return 0;
                }
            }
        }
        else
        {
            return isRotateScreenEnabled? 1:0;
        }

    }

    /**
     * Chooses an angle source: the EXIF orientation in value when it is not -1, otherwise
     * cameraValue as a Surface rotation. Examples for the matched manufacturer: a
     * landscape-natural tablet with EXIF ROTATE_90 gives 90, and other devices with EXIF NORMAL
     * give -90. For other manufacturers, a present EXIF value gives -90 when rotateScreen is set
     * and 0 otherwise.
     */
    public static int retrieveRotationAngleInDegrees(Context context,int value, boolean rotateScreen, int cameraValue)
    {
        // -1 marks an absent EXIF value and switches to the camera rotation path below.
        if (value != -1)
        {
            if (android.os.Build.MANUFACTURER.equals("samsung"))
            {
                Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                if (DeviceUtils.isTablet(context) && ((DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))))
                {
                    switch (value)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return -90;
                        default:
                            return 0;
                    }
                }
                else
                {
                    switch (value)
                    {
                        case ExifInterface.ORIENTATION_NORMAL:
                            return -90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 90;
                        default:
                            return 0;
                    }
                }
            }
            else
            {
                return rotateScreen? -90:0;
            }
        }
        else
        {
            if (android.os.Build.MANUFACTURER.equals("samsung"))
            {
                // ROTATION_270 gives 90 for the matched manufacturer but -90 elsewhere.
                // ROTATION_90 gives -90 on both paths.
                switch (cameraValue)
                {
                    case Surface.ROTATION_270:
                        return 90;
                    case Surface.ROTATION_90:
                        return -90;
                    default:
                        return 0;
                }
            }
            else
            {
                switch (cameraValue)
                {
                    case Surface.ROTATION_270:
                        return -90;
                    case Surface.ROTATION_90:
                        return -90;
                    default:
                        return 0;
                }
            }
        }
    }

    /**
     * Treats measureValue as an angle in radians and tests it against a half-turn window tied to
     * the screen angle. The windows are [0, π] at -90, [π/2, 3π/2] at 0, ≥3π/2 or ≤π/2 at 180, and
     * ≥π at 90. Bounds are inclusive. Example: at angle 0, π returns true and 0.5 returns false.
     */
    public static boolean isRotationRequired(Context context, double measureValue) {
        int rotationAngle = getScreenRotationAngle(context);
        if (rotationAngle == -90 && measureValue >= 0 && measureValue <= Math.PI)
            return true;
        if (rotationAngle == 0 && (measureValue >= Math.PI / 2 && measureValue <= (3 * Math.PI) / 2))
            return true;
        if (rotationAngle == 180 && (measureValue >= (3 * Math.PI) / 2 || measureValue <= Math.PI / 2))
            return true;
        if (rotationAngle == 90 && measureValue >= Math.PI)
            return true;
        return false;
    }

    /**
     * Uses the same windows as isRotationRequired, but first adjusts the screen angle when a
     * tablet with rotation enabled pairs rotation and orientation in the usual way. In that case
     * the angle is shifted back a quarter turn: 0→-90, 90→0, 180→90, -90→180.
     */
    public static boolean isRotationRequiredForPlan(Context context, double measureValue, boolean isRotateDeviceEnabled)
    {
        boolean isScreenOriented = false;

        Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        int rotationAngle = 0;
        if (DeviceUtils.isTablet(context) && isRotateDeviceEnabled) {
            if ((DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) || (!DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))) {
                rotationAngle = getScreenRotationAngle(context);
                // Turning -90 into 270 first makes the shift give 180; without it the result would
                // be -180, which no window below matches.
                if (rotationAngle == -90)
                    rotationAngle += 360;
                rotationAngle -= 90;
            } else {
                rotationAngle = getScreenRotationAngle(context);
            }
        } else {
            rotationAngle = getScreenRotationAngle(context);
        }

        if (rotationAngle == -90 && measureValue >= 0 && measureValue <= Math.PI)
            isScreenOriented = true;
        else if (rotationAngle == 0 && (measureValue >= Math.PI / 2 && measureValue <= (3 * Math.PI) / 2))
            isScreenOriented = true;
        else if (rotationAngle == 180 && (measureValue >= (3 * Math.PI) / 2 || measureValue <= Math.PI / 2))
            isScreenOriented = true;
        else if (rotationAngle == 90 && measureValue >= Math.PI)
            isScreenOriented = true;

        return isScreenOriented;
    }

    /**
     * True only at screen angle 90 with measureValue equal to 3π/2 after both are rounded to 3
     * places. 3π/2 ≈ 4.712389 rounds to 4.712, so inputs from 4.7115 up to just under 4.7125
     * match.
     */
    public static boolean rotationMeasureValue(Context context, double measureValue) {
        if (getScreenRotationAngle(context) == 90 && round(measureValue, 3) == round((3 * Math.PI) / 2, 3))
            return true;
        return false;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP rounding. For example,
     * 1.23456 to 3 places gives 1.235. Negative places are rejected, and NaN or infinity make the
     * BigDecimal constructor throw NumberFormatException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Zero short-circuits. A null context returns dp unchanged, as if the density were 1.
     * Otherwise the framework scales by density, so 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPixel(Context context, int dp) {
        if(dp == 0) return 0;
        if (context == null) return dp;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Looks up the framework dimen by name, and returns its pixel size only when it exists and
     * either isHidden is set or hasNavBar agrees. Passing true skips the hasNavBar call, which is
     * how hasNavBar can call back here without looping.
     */
    public static int getNavigationBarHeight(Context context, boolean isHidden) {

        int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        return (resId > 0) && (isHidden || hasNavBar(context))  ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Below API 20 it always returns false. Above that, the checks run in order and stop at the
     * first true one: an emulator fingerprint starting with "generic", no permanent menu key and
     * no hardware back key, the framework config_showNavigationBar flag, and finally a positive
     * framework bar height.
     */
    public static boolean hasNavBar(Context context) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        return currentApiVersion > 19 && (Build.FINGERPRINT.startsWith("generic") ||
                (!ViewConfiguration.get(context).hasPermanentMenuKey() &&
                        !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) ||
                getResourceBoolean(context, "config_showNavigationBar", "bool", "android")||
                getNavigationBarHeight(context, true) > 0);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that case yields false instead of a lookup
     * exception.
     */
    private static boolean getResourceBoolean(Context context, String resource, String type, String packageName)
    {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(resource, type, packageName);
        return id > 0 ? resources.getBoolean(id) : false;
    }

    /**
     * Compares the app's usable size with the real screen size. A width gap is reported as a
     * right-side bar and checked first; otherwise a height gap is reported as a bottom bar.
     * Example: a real size of 1080x1920 and a usable size of 1080x1794 give (1080, 126). Equal
     * sizes give (0, 0).
     */
    public static Point getNavigationBarSize(Context context) {

        Point appUsableSize = getApplicationUsable(context);
        Point realScreenSize = getActualScreenArea(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        return new Point();
    }

    public static Point getApplicationUsable(Context activity) {

        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point appUsableSize = new Point();
        // getSize excludes areas taken by system decorations, which is what gives the gap measured
        // above.
        display.getSize(appUsableSize);
        return appUsableSize;
    }

    /**
     * Uses getRealSize on API 17 and later, and the reflective raw width and height on API 14 to
     * 16. On older APIs, or when reflection fails, the point stays (0, 0). If only the height call
     * fails, x is set and y stays 0.
     */
    public static Point getActualScreenArea(Context activity) {

        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realScreenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(realScreenSize);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                realScreenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realScreenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return  realScreenSize;
    }

    /**
     * True whenever ConnectivityManager reports any active network. No remote host is contacted.
     */
    public static boolean isDeviceConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case becomes false. A null context also gives false.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {

        if(context == null) return false;

        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to 48 raw pixels when the current activity's theme does not resolve
     * actionBarSize. Otherwise the theme dimension is converted to pixels with that activity's
     * display metrics.
     */
    public static int getActionBarHeight(){
        int actionBarHeight = 48;
        TypedValue tv = new TypedValue();
        if (MeasuringMasterApp.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelOffset(tv.data, MeasuringMasterApp.getActivity().getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Pixel height of the default display in its current orientation, so it changes when the
     * device rotates.
     */
    public static int getDeviceDisplayHeight(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getViewDistanceFromTop(View view){
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.top;
    }

    /**
     * Shows the raw densityDpi, then a bucket name only if the value equals one of the six
     * standard constants exactly. An in-between density such as 420 shows only the number.
     */
    public static void showDensityToasts(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        Toast.makeText(activity," " + density,Toast.LENGTH_SHORT).show();

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                Toast.makeText(activity,"ldpi",Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Toast.makeText(activity,"mdpi",Toast.LENGTH_SHORT).show();

                break;
            case DisplayMetrics.DENSITY_HIGH:
                Toast.makeText(activity,"hdpi",Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Toast.makeText(activity,"xhdpi",Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Toast.makeText(activity,"xxhdpi",Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                Toast.makeText(activity,"xxxhdpi",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public static boolean isGpsEnabled(Context context){
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Both providers are queried, and either one being enabled is enough, so network-based
        // location alone returns true.
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(gps_enabled || network_enabled) {
                return true;
            }
            else{
                return false;
            }

    }

    /**
     * Below API 23 storage access is granted at install time, so the check passes. From API 23,
     * either the read or the write permission is enough.
     */
    public static boolean checkStoragePermission(Activity activity){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    public static boolean checkLocationPermission(Activity activity){
        // The check is skipped below API 23. Either coarse or fine location permission is
        // enough.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        if(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Registers a receiver of the app's own broadcasts: from API 33 as not exported, before that
     * under the app's signature permission, so other apps cannot send to it. Returns the matching
     * sticky broadcast, as registerReceiver does.
     */
    public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // The four-argument overload adds the broadcast permission. The null scheduler makes
        // onReceive run on the main thread.
        return context.registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
    }

    /**
     * Applies the same normalisation as getDisplaySizeBasedOnOrientation, but to the caller's
     * metrics, with the rotation read from the application's current activity. It returns [x, y];
     * for example, phone metrics of 1920x1080 give [1080, 1920].
     */
    public static int[] getAvailableSpaceForPicture(DisplayMetrics metrics,Context context) {
        int size[]=new int[2];

        if(isTablet(context)) {
            Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            if ((isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    size[0] = metrics.widthPixels;
                    size[1] = metrics.heightPixels;
                } else {
                    size[0] = metrics.heightPixels;
                    size[1] = metrics.widthPixels;
                }
            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    size[0] = metrics.widthPixels;
                    size[1] = metrics.heightPixels;
                } else {
                    size[0] = metrics.heightPixels;
                    size[1] = metrics.widthPixels;
                }
            }
        }
        else{
            if(metrics.widthPixels < metrics.heightPixels) {
                size[0] = metrics.widthPixels;
                size[1] = metrics.heightPixels;
            }
            else{
                size[0] = metrics.heightPixels;
                size[1] = metrics.widthPixels;
            }
        }

        return size;
    }
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi/160 is the scale from dp to pixels, so 300 px at 480 dpi gives 100 dp.
        return px / (metrics.densityDpi / 160f);
    }
    //maps a rotation value to the image rotation angle in degrees
    public static int getImageRotationAngle(Context context,int value)
    {
        // Uses the same mapping as getScreenRotationAngle, but for a rotation the caller passes
        // in. For example, ROTATION_180 gives 180, and any value outside the three cases gives 0.
        switch (value)
        {
            case Surface.ROTATION_270:
                return -90;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            default:
                return 0;
        }
    }

}
