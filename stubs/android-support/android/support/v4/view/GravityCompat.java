/*
 * Stand-in for the android.support GravityCompat class, which the build can't get (support-v4 r7
 * predates it): the relative gravity constant the app uses.
 */
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {

    /** The leading edge: left in left-to-right layouts, right in right-to-left ones. */
    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
