/*
 * Contract for views that keep a current and a default center point and can return themselves as a
 * View.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.view.View;

import com.bosch.measuringmaster.model.CGPoint;

public interface CenterableWidget {
    CGPoint getCenter();

    CGPoint getDefaultCenter();

    void setCenter(CGPoint point);

    void setCenter(float x, float y);

    void setDefaultCenter(CGPoint point);

    void setDefaultCenter(float x, float y);

    View view();
}
