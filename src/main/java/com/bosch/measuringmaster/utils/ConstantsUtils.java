package com.bosch.measuringmaster.utils;

/**
 * Constants shared across the app, and a few app-wide values that screens update at run time.
 */
public class ConstantsUtils {

    // Action bar variants, handed to setupActionBar of the activities.
    public static final int DEFAULT_HEADER = 0;
    public static final int MAINACTIVITY_HEADER = 1;
    public static final int PLAN_HEADER = 2;
    public static final int THERMAL_PICTURE_HEADER = 3;
    public static final int NOTES_HEADER = 4;
    public static final int WIFI_HEADER = 5;
    public static final int DETAILS_LIST_HEADER = 6;

    // Menu layouts of the drawing screens; 0 stands for neither (quick sketch).
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /** "PORTRAIT" or "LANDSCAPE", as last seen by the calculator screen. */
    public static String CURRENT_ORIENTATION = "PORTRAIT";

    /** Longest audio note, in milliseconds. */
    public static final int AUDIO_NOTE_RECORD_MAX_DURATION = 2 * 60 * 1000;

    /** Marks a folder so media scanners leave its pictures out of the gallery. */
    public static final String NO_MEDIA_FILE_NAME = ".nomedia";

    /** Swing angle in degrees of the selected crosshair; toggles between -15 and 15. */
    public static int ROTATION_COUNT = -15;

    /** Crosshair magnifier scale on tablets held in landscape head and portrait head mode. */
    public static final float PRE_SCALE_FACTOR_TAB_LANDSCAPE_HEAD = 0.75f;
    public static final float PRE_SCALE_FACTOR_TAB_PORTRAIT_HEAD = 1.0f;

    /** Extra vertical pan margin in pixels of the wall view on phones. */
    public static final float WALL_ADDITTIONAL_SCALE_FACTOR = 100.0f;

    /**
     * Signature permission (declared in the manifest) that the app's runtime receivers require below
     * API 33, where the not-exported flag is ignored; only apps signed like this one can send to them.
     */
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.bosch.measuringmaster.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /** The installation id, read once from its file by DeviceUtils. */
    public static String sUUID = null;
}
