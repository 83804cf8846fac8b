/*
 * Stand-in for the android.support ResourcesCompat class, which the build can't get (support-v4 r7
 * predates it). Only the members the app calls.
 */
package android.support.v4.content.res;

import android.content.res.Resources;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    /** The colour of the given resource, styled by the theme when one is given. */
    public static int getColor(Resources res, int id, Resources.Theme theme) {
        // Needs API 23, unlike the library.
        return res.getColor(id, theme);
    }
}
