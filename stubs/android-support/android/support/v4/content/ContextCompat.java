/*
 * Stand-in for the android.support ContextCompat class, which the build can't get (support-v4 r7
 * predates it). Only the members the app calls, answered by the platform's own methods.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {

    private ContextCompat() {
    }

    /** The colour of the given colour resource in the context's theme. */
    public static int getColor(Context context, int id) {
        // Needs API 23; the library also serves older releases.
        return context.getColor(id);
    }

    /** The drawable of the given resource in the context's theme. */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
