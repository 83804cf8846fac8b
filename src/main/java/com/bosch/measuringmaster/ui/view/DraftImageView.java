/*
 * An ImageView that sizes itself from its own content, whatever constraints the parent passes in.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DraftImageView extends ImageView {

    public DraftImageView(Context context) {
        super(context);
    }
    public DraftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DraftImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing 0 for both specs means UNSPECIFIED with size 0, so ImageView uses its drawable's
     * intrinsic size plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure unconstrained, ignoring the parent's specs
        super.onMeasure(0, 0);
    }
}
