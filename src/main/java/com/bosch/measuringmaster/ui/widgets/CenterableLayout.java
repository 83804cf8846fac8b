/*
 * Gives a LinearLayout a current center and a default center so it can be handled through
 * CenterableWidget. Each setter copies the given coordinates into the same CGPoint field with
 * set(x, y), so the point passed in is not kept and later changes to it do not reach this layout.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bosch.measuringmaster.model.CGPoint;

public class CenterableLayout extends LinearLayout implements CenterableWidget {

    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();

    public CenterableLayout(Context context) {
        super(context);
    }

    public CenterableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CGPoint getCenter() {
        // Returns the held instance, not a copy, so a caller that changes the returned point
        // changes this layout's center directly.
        return center;
    }

    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    @Override
    public void setCenter(CGPoint point) {
        setCenter(point.x, point.y);
    }

    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    @Override
    public void setDefaultCenter(CGPoint point) {
        setDefaultCenter(point.x, point.y);
    }

    @Override
    public void setDefaultCenter(float x, float y) {
        defaultCenter.set(x, y);
    }

    @Override
    public View view() {
        return this;
    }
}
