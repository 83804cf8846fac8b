/*
 * TextView that fulfils CenterableWidget by storing a default and a current centre point; it adds
 * no text behaviour of its own.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;

@SuppressWarnings("unused")
public class MenuLabelField extends TextView implements CenterableWidget {

    /**
     * Both points are fixed instances: setters copy coordinates into them, and getters return the
     * instances themselves, so a caller holding one sees later moves.
     */
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();

    public MenuLabelField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuLabelField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuLabelField(Context context) {
        super(context);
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
    public CGPoint getCenter() {
        return center;
    }

    /**
     * Returns this label so callers working only through the interface can reach it as a View.
     */
    @Override
    public View view() {
        return this;
    }

}
