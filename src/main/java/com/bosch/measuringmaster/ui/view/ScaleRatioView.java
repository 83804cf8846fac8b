/*
 * Draws a scale bar on a translucent strip along the bottom: alternating filled and empty
 * segments, each labelled with its distance in the current unit. setScale stores density and zoom
 * and redraws on a zoom change, and settings changes just redraw because onDraw reads the unit
 * each time, falling back to meters without an Activity context. onDraw picks a round distance per
 * segment from a table, converts it to pixels and fits as many whole segments as the width allows.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.text.DecimalFormat;

public class ScaleRatioView extends View implements AppSettings.OnSettingsChangedListener {

	private Paint paintFill, paintText;

	private float scale = 1;

	private float screenScale = 15f;

	private RectF rect;

	private DecimalFormat decimalFormat;

	/**
	 * Up to four decimals without trailing zeros, e.g. 2.0 formats as "2" and 0.05 as "0.05"; the
	 * formatter is built once and reused.
	 */
	public String fmt(double d) {
		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat("#.####");
		}
		return decimalFormat.format(d);
	}

	public ScaleRatioView(Context context) {
		super(context);
		init(context);
	}

	public ScaleRatioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	public void onSettingsChanged(AppSettings appSettings) {
		invalidate();
	}

	/**
	 * The density is always stored but only a zoom change invalidates.
	 */
	public void setScale(float scale, float dpi) {
		this.screenScale = dpi;
		if (this.scale != scale) {
			this.scale = scale;
			invalidate();
		}
	}

	private AppSettings getAppSettings() {
		if (getContext() instanceof Activity) {
			return MeasuringMasterApp
					.getSettingsManager((Activity) getContext()).getAppSettings();
		} else {
			return null;
		}
	}

	private void init(Context context) {
		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setStyle(Paint.Style.FILL);

		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextAlign(Paint.Align.CENTER);

		rect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Unit u = Unit.m;
		AppSettings appSettings = getAppSettings();
		if (appSettings != null) {
			u = appSettings.getUnit();
		}
		String unit = u.getShortName(getContext());
		// scaleUnit is pixels per one displayed unit, since a segment of roundOff units is drawn
		// markerStep = scaleUnit * roundOff pixels wide.
		double scaleUnit = (scale / screenScale) * (1 / u.getFactor());
		// marker is scaleUnit at density 15. The table chooses roundOff so marker * roundOff lands
		// between 50 and 125, e.g. marker 3 gives 20 and 60, except below 0.01, where it can be
		// smaller.
		double marker = scaleUnit * (screenScale / 15f);
		double roundOff = 1;
		if (marker < 0.01) {
			roundOff = 10000;
		} else if (marker < 0.025) {
			roundOff = 5000;
		} else if (marker < 0.05) {
			roundOff = 2000;
		} else if (marker < 0.1) {
			roundOff = 1000;
		} else if (marker < 0.25) {
			roundOff = 500;
		} else if (marker < 0.5) {
			roundOff = 200;
		} else if (marker < 1) {
			roundOff = 100;
		} else if (marker < 2.5) {
			roundOff = 50;
		} else if (marker < 5) {
			roundOff = 20;
		} else if (marker < 10) {
			roundOff = 10;
		} else if (marker < 25) {
			roundOff = 5;
		} else if (marker < 50) {
			roundOff = 2;
		} else if (marker < 100) {
			roundOff = 1;
		} else if (marker < 250) {
			roundOff = 0.5;
		} else if (marker < 500) {
			roundOff = 0.2;
		} else if (marker < 1000) {
			roundOff = 0.1;
		} else if (marker < 2500) {
			roundOff = 0.05;
		} else if (marker < 5000) {
			roundOff = 0.02;
		} else {
			roundOff = 0.01;
		}
		double markerStep = scaleUnit * roundOff;

		int height = getHeight();
		int width = getWidth();
		float heightFactor = 0.24f;
		int bottomHeight = (int) ((float) height * heightFactor);
		float tablet_text_size = 6.12f;
		float text_size = 8.0f;
		int diffLargeScreen = 25;
		int diffSmallerScreen = 19;
		// Non-tablets get the 6.12 dp text with baseline 25, tablets 8 dp with baseline 19.
		boolean isTablet = DeviceUtils.isTablet(getContext());
		int diff = 25;
		if (isTablet) {
			text_size = 8.0f;
			diff = diffSmallerScreen;
		} else {
			text_size = tablet_text_size;
			diff = diffLargeScreen;
		}
		int valueRatio = 0;
		int MIN_MARK_WIDTH = 10;
		int PADDING_LOC1 = MIN_MARK_WIDTH;
		int PADDING_LOC2 = MIN_MARK_WIDTH / 2;
		// Usable width is the view width less 10 and 5 pixels of padding.
		int PADDING_LOC3 = width - PADDING_LOC1 - PADDING_LOC2;

		// keep a 2px margin at the right edge
		valueRatio = (int) ((PADDING_LOC3 - 2) / markerStep);

		paintText.setTextSize(Screen.dpToPx(text_size));
		paintText.setColor(Color.BLACK);
		canvas.drawText("0", PADDING_LOC1, diff, paintText);

		paintFill.setColor(0xd0ffffff);
		// The strip is exactly as wide as the whole segments and 24% of the view height.
		MathUtils.CGRectMake(rect, PADDING_LOC2, height - bottomHeight,
				valueRatio * markerStep, bottomHeight);
		canvas.drawRect(rect, paintFill);
		paintFill.setColor(Color.BLACK);

		float x = PADDING_LOC2 + 1;

		for (int i = 1; i <= valueRatio; i++) {
			// Odd segments are filled black inset by one pixel top and bottom; even ones leave the
			// strip showing.
			if (i % 2 != 0) {
				MathUtils.CGRectMake(rect, x, height - bottomHeight + 1,
						markerStep, bottomHeight - 2);
				canvas.drawRect(rect, paintFill);
			}

			x += markerStep;
			// Label i reads roundOff * i plus the unit, e.g. "20m", "40m" for roundOff 20.
			canvas.drawText(fmt(roundOff * i) + unit, x - PADDING_LOC2, diff,
					paintText);
		}
	}
}
