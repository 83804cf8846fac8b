package com.bosch.measuringmaster.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view that grows to fit all its children, for use inside a scrolling parent.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures the grid again with an AT_MOST spec for every dimension set to
     * WRAP_CONTENT, so the grid takes the size of its whole content.
     *
     * @param widthMeasureSpec  The width measurement spec for the view (as
     *                          supplied by the parent)
     * @param heightMeasureSpec The height measurement spec for the view (as
     *                          supplied by the parent)
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSpec;

        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Measure specs store the size in the low 30 bits and the mode in the top two, so
            // MAX_VALUE >> 2 is the largest size that can be encoded without corrupting the mode.
            heightSpec = MeasureSpec
                    .makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else
            heightSpec = heightMeasureSpec;

        // do the same for width
        int widthSpec;
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            widthSpec = MeasureSpec
                    .makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else
            widthSpec = widthMeasureSpec;

        // set the dimensions
        super.onMeasure(widthSpec, heightSpec);
    }

}
