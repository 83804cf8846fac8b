/*
 * Stand-in for the android.support v7 DefaultItemAnimator class, which the build can't get (the
 * recyclerview library is not part of support-v4 r7). Fades inserted item views in.
 */
package android.support.v7.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.util.ArrayList;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {

    private final ArrayList<RecyclerView.ViewHolder> mPendingAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> mRunningAdds = new ArrayList<>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        holder.itemView.setAlpha(0f);
        mPendingAdds.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        for (final RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdds)) {
            final View view = holder.itemView;
            mRunningAdds.add(holder);
            view.animate().alpha(1f).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.animate().setListener(null);
                    mRunningAdds.remove(holder);
                }
            }).start();
        }
        mPendingAdds.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        item.itemView.animate().cancel();
        item.itemView.setAlpha(1f);
        mPendingAdds.remove(item);
        mRunningAdds.remove(item);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdds)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRunningAdds)) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !mPendingAdds.isEmpty() || !mRunningAdds.isEmpty();
    }
}
