/*
 * Stand-in for the android.support v7 DefaultItemAnimator class, which the build can't get (the
 * recyclerview library is not part of support-v4 r7). The app's lists only change as a whole,
 * which is not animated (see RecyclerView.setItemAnimator), so it holds no animations.
 */
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
