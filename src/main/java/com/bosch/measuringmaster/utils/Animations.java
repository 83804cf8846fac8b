/*
 * Plays a slide or fade animation on a view and sets its visibility to match: a target of VISIBLE
 * loads the in animation, and any other target loads the out animation. A shared listener applies
 * the visibility at the right moment. A view being shown becomes visible when the animation
 * starts, so it can be seen sliding or fading in, and a view being hidden stays on screen until
 * the animation ends.
 */
package com.bosch.measuringmaster.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bosch.measuringmaster.R;

public class Animations {

    public static void slideView(final View view,final int visibility){
        Animation animation = AnimationUtils.loadAnimation(view.getContext(),
                visibility == View.VISIBLE ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
        animation.setAnimationListener(new IntroExtroAnimationListener(view,visibility));
        view.startAnimation(animation);

    }

    public static void fadeView(final View view, final int visibility){
        Animation animation = AnimationUtils.loadAnimation(view.getContext(),
                visibility == View.VISIBLE ? R.anim.fade_in : R.anim.fade_out);
        animation.setAnimationListener(new IntroExtroAnimationListener(view,visibility));
        view.startAnimation(animation);
    }

    private static class IntroExtroAnimationListener implements Animation.AnimationListener {

        private final View view;
        private final int visibility;

        public IntroExtroAnimationListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (visibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // An INVISIBLE or GONE target is applied only after the out animation has played, so
            // the view stays drawn while it slides or fades out.
            if (visibility != View.VISIBLE) {
                view.setVisibility(visibility);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing to do
        }
    }
}
