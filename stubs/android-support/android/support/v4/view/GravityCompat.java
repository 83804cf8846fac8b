/*
 * Stand-in for the android.support GravityCompat class, which the build can't get (support-v4 r7
 * predates it). The relative gravity constants and their resolution to left/right.
 */
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int RELATIVE_LAYOUT_DIRECTION = Gravity.RELATIVE_LAYOUT_DIRECTION;
    public static final int START = Gravity.START;
    public static final int END = Gravity.END;

    private GravityCompat() {
    }

    /** Resolves START/END in gravity to LEFT/RIGHT for the given layout direction. */
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
