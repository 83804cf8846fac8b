/*
 * Abstract base for wall-line popovers: it defers to MenuValueView, uses no value padding, and
 * asks for a new layout whenever a different wall line is selected.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.measuringmaster.model.WallLineModel;

/** *****
 * Popup menu for wall line editing
 */
public abstract class MenuWallLineView extends MenuValueView {

	public MenuWallLineView(Context context, String title) {
		super(context, title);
	}
	
	public MenuWallLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuWallLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * The layout request lets the view size itself for the new line.
     */
    @Override
    public void setSelectedWallLine(WallLineModel model) {
        super.setSelectedWallLine(model);
        requestLayout();
    }


    @Override
    protected void onStartEditing(int index) 
    {
        getValueField(index);
        super.onStartEditing(index);
    }

    @Override
    protected void onEndEditing() {
        super.onEndEditing();
    }

	@Override
	protected int getValuesPadding() {
		return 0;
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
