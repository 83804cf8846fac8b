/*
 * Static helpers that draw onto PDFjet pages and format values for a PDF export. Each drawing
 * method builds a PDFjet TextLine, Line, Box or Point, sets its position, size and colour, and
 * draws it straight onto the given Page. Colours arrive as three-element RGB arrays; text lines
 * take the array directly, while lines, boxes and points take the packed value from toRgb. Other
 * helpers scale a Bitmap with a centred crop, draw a rhombus on an Android Canvas, format angles,
 * timestamps and temperature units, and map measurement type codes to drawables. Both timestamp
 * formatters write the shared static mLocale before using it.
 */
package com.bosch.measuringmaster.pdf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.pdfjet.Box;
import com.pdfjet.Font;
import com.pdfjet.Line;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PdfExportUtils {

	public static final int INITIAL_PAGE_NUMBER = 1;

	/**
	 * Overwritten by every formatTimestamp and formatTimestampToDate call, so it only holds the
	 * locale of the most recent call. Concurrent calls share it.
	 */
	static Locale mLocale;

	public static final int[] rgb_Black = new int[]{0, 0, 0};

	/** The colour as 0xRRGGBB, the form that lines, boxes and points take. */
	private static int toRgb(int[] rgb) {
		// Each component must be 0..255, because nothing is masked and a larger value spills into
		// the neighbouring channel's bits. For example, {206, 219, 222} packs to 0xCEDBDE.
		return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
	}

	public static void drawText(Page page, String data, Font font, double x, double y, int[] rgb) throws Exception {
		TextLine textLine = new TextLine(font, data);
		textLine.setPosition(x, y);
		textLine.setColor(rgb);
		textLine.drawOn(page);
	}

	public static void drawTextProjectOverview(boolean name, Page page, String data, Font font, double x, double y, int[] rgb, Context context) throws Exception {
		// Cuts the text to 50 characters plus the placeholder. Null or empty text is drawn as
		// given.
		String modifiedString = returnAllowedSubstring(data, 50, context);
		TextLine textLine = new TextLine(font, modifiedString);
		textLine.setPosition(x, y);
		textLine.setColor(rgb);
		textLine.setUnderline(name);
		textLine.drawOn(page);
	}

	public static void drawLineProjectOverview(Page page, double x, double y, double toX, double toY, double width, double length, int[] color) {
		// Draws one segment per loop pass and shifts the next one 20 units right. With a
		// fractional length the count rounds up (2.5 gives 3). For example, x=10, toX=20, length=3
		// gives the segments 10–20, 30–40 and 50–60, which form a dashed horizontal line.
		for (int j = 0; j < length; j++) {
			// A failing segment is printed and skipped, so the remaining segments are still drawn.
			try {
				Line line = new Line(x, y, toX, toY);
				line.setWidth(width);
				line.setColor(toRgb(color));
				line.drawOn(page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			x = x + 20;
			toX = toX + 20;
		}
	}

	public static void drawVerticalLine(Page page, double x, double y, double toX, double toY, double width, double length, int[] color) {
		// Same dash pattern as drawLineProjectOverview, but each segment moves 20 units down along
		// y instead of right.
		for (int j = 0; j < length; j++) {
			try {
				Line line = new Line(x, y, toX, toY);
				line.setWidth(width);
				line.setColor(toRgb(color));
				line.drawOn(page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			y = y + 20;
			toY = toY + 20;
		}
	}

	/**
	 * Takes the given string and appends the dots placeholder if the allowed length is reached
	 *
	 * @param string     The string that should be processed
	 * @param allowedLength The allowed number of characters
	 * @return If the string has fewer characters than allowed it will be unchanged. Otherwise
	 * the string will be chopped to the allowed length and the dots placeholder will be added
	 */
	private static String returnAllowedSubstring(String string, int allowedLength, final Context context) {
		if (!TextUtils.isEmpty(string)) {
			// The test uses >=, so a string of exactly allowedLength also gets the placeholder
			// appended. A 50-character string comes back as all 50 characters plus the
			// placeholder.
			if (string.length() >= allowedLength) {
				return string.substring(0, allowedLength).concat(context.getResources().getString(R.string.place_holder_with_dots));
			} else {
				return string;
			}
		} else {
			return string;
		}
	}

	public static void drawBoldLine(Page page, int[] rgb, double x, double y) {
		try {
			// The end x is fixed at 800, whatever the page width. Any drawing error is swallowed
			// silently.
			Line line = new Line(x, y, 800, y);
			line.setColor(toRgb(rgb));
			line.setWidth(4.0f);
			line.drawOn(page);
		} catch (Exception e) {
		}
	}

	/**
	 * Filled box. The border width stays at the Box default.
	 */
	public static void drawRectangularBox(double x, double y, double w, double h, int[] rgb, Page page) throws Exception {
		Box box = new Box();
		setInitialBoxValues(box, page, x, y, w, h, rgb);
		box.setFillShape(true);
		box.drawOn(page);
	}

	/**
	 * Fill stays at the Box default. Only the border width, 4, is set.
	 */
	public static void drawRectangularBoxTable(double x, double y, double w, double h, int[] rgb, Page page) throws Exception {
		Box box = new Box();
		setInitialBoxValues(box, page, x, y, w, h, rgb);
		box.setLineWidth(4.0);
		box.drawOn(page);
	}

	/**
	 * The caller chooses the fill. The border width is fixed at 5.
	 */
	public static void drawRectangularBox(double x, double y, double w, double h, int[] rgb, Page page, boolean fillShape) throws Exception {
		Box box = new Box();
		setInitialBoxValues(box, page, x, y, w, h, rgb);
		box.setFillShape(fillShape);
		box.setLineWidth(5.0f);
		box.drawOn(page);
	}

	public static void drawRectangularBox(double x, double y, double w, double h, int[] rgb, Page page, boolean fillShape, double lineWidth) throws Exception {
		Box box = new Box();
		setInitialBoxValues(box, page, x, y, w, h, rgb);
		box.setFillShape(fillShape);
		box.setLineWidth(lineWidth);
		box.drawOn(page);
	}

	/**
	 * Same result as the first filled overload; only the parameter order differs (page first).
	 */
	public static void drawRectangularBox(Page page, double x, double y, double w, double h, int[] rgb) throws Exception {
		Box box = new Box();
		setInitialBoxValues(box, page, x, y, w, h, rgb);
		box.setFillShape(true);
		box.drawOn(page);
	}

	/**
	 * Shared setup for every box overload. Callers set fill and line width afterwards, then call
	 * drawOn.
	 */
	private static void setInitialBoxValues(Box box, Page page, double x, double y, double w, double h, int[] rgb) throws Exception {
		box.setPosition(x, y);
		box.setSize(w, h);
		box.setColor(toRgb(rgb));
	}

	public static void drawCircles(Font font, int[] rgb, String text, double x, double y, double textX, double textY, double fontSize, Page page, int radius) {
		try {
			Log.d("count", text);

			int[] whiteRGB = new int[]{255, 255, 255};
			// The point is drawn before the label is parsed, so if anything later fails, the
			// circle still appears without its number.
			Point point = new Point(x, y);
			point.setShape(0);
			point.setFillShape(false);
			point.setRadius(radius);
			point.setColor(toRgb(rgb));
			point.setFillShape(true);
			point.drawOn(page);

			TextLine textLine = new TextLine(font);

			// Text that isn't an integer throws NumberFormatException here. The outer catch
			// swallows it, so the label is skipped without any error.
			if (Integer.parseInt(text) > 9) {
				// This changes the caller's Font object itself, so later text drawn with the same
				// font keeps this size.
				font.setSize(fontSize);
			} else {
				font.setSize(fontSize);
			}

			textLine.setText(text);
			textLine.setColor(whiteRGB);

			if (Integer.parseInt(text) > 9) {
				textLine.setPosition(textX, textY);
			} else {
				textLine.setPosition(textX, textY);
			}

			textLine.drawOn(page);
		} catch (Exception e) {
		}
	}

	public static void drawDottedLine(Page page) {
		// Seven 10-unit dashes at y=487, starting at x=690 with a step of 20. The last dash runs
		// from 810 to 820.
		int x = 690;
		int toX = 700;
		for (int i = 0; i < 7; i++) {
			try {
				Line line = new Line(x, 487, toX, 487);
				line.setWidth(3.0f);
				line.setColor(toRgb(new int[]{206, 219, 222}));
				line.drawOn(page);
			} catch (Exception e) {
			}
			x = x + 20;
			toX = toX + 20;
		}
	}

	public static void drawDiamond(int[] rgb, String text, double x, double y, double textX, double textY, double fontSize, Page page, float radius,
									boolean isDiamond, int[] whiteColor, Font font) {
		try {
			Point point = new Point(x, y);
			// isDiamond selects point shape code 2, otherwise 1.
			point.setShape(isDiamond ? 2 : 1);
			point.setFillShape(false);
			point.setRadius(radius);
			point.setColor(toRgb(rgb));
			point.setFillShape(true);
			point.drawOn(page);

			TextLine textLine = new TextLine(font);
			// As in drawCircles, this resizes the Font the caller passed in.
			font.setSize(fontSize);

			textLine.setText(text);
			textLine.setColor(whiteColor);
			textLine.setPosition(textX, textY);

			textLine.drawOn(page);

		} catch (Exception e) {
		}

	}

	public static void drawMeasurementText(Page page, String data, double x, boolean isDiamond, Font font, double y, int[] rgb) throws Exception {
		TextLine textLine = new TextLine(font, data);
		// The text is drawn 12 units below the given y.
		textLine.setPosition(x, y + 12);
		textLine.setColor(rgb);
		textLine.drawOn(page);
	}

	/**
	 * Returns an empty string for a null unit or any unit not listed. Otherwise the result starts
	 * with a space, so callers can append it directly after a number.
	 */
	public static String addUnit(ThermoMeasurementUnit tempUnit, Context context) {
		if (tempUnit != null) {
			switch (tempUnit) {
				case CELSIUS:
					return " " + context.getString(R.string.unit_degreeC);
				case FAHRENHEIT:
					return " " + context.getString(R.string.unit_degreeF);
			}
		}
		return "";
	}

	/**
	 * Scales the bitmap to fill the given canvas width/height. Keeps original aspect ratio
	 * and crops the overflow centered.
	 *
	 * @param bitmap The bitmap that should be scaled
	 * @param width  Desired width of the bitmap canvas
	 * @param height Desired height of the bitmap canvas
	 * @return Bitmap with the given dimension
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// The output is a new ARGB_8888 bitmap of exactly width×height. The source bitmap is only
		// read.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		float originalWidth = bitmap.getWidth();
		float originalHeight = bitmap.getHeight();

		Canvas canvas = new Canvas(output);

		Matrix m = new Matrix();
		float wr = width / originalWidth;
		float hr = height / originalHeight;

		// Taking the larger ratio makes the scaled image cover both dimensions, so one axis
		// overflows and is cropped. For example, a 200×100 source into 100×100 gives wr=0.5 and
		// hr=1, so ratio=1. The image stays 200×100, dx=(100−200)/2=−50, and the middle 100
		// columns remain visible.
		float ratio = wr > hr ? wr : hr;
		final float dx = (width - originalWidth * ratio) / 2.0f;
		final float dy = (height - originalHeight * ratio) / 2.0f;

		if (wr < hr) {  // the origin bitmap is too wide
			// preScale puts the scale before the earlier translation, so each point is scaled
			// first and then shifted by the centring offset.
			m.postTranslate(dx, 0);
			m.preScale(ratio, ratio);
		} else {        // the origin bitmap is too tall
			m.postTranslate(0, dy);
			m.preScale(ratio, ratio);
		}

		final Paint paint = new Paint();
		// Filtering smooths the resampling when the bitmap is scaled.
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, m, paint);

		return output;
	}

	public static String formatAngleValue(double angleInDegree) {
		// Uses the default locale, at most one fraction digit and no grouping. For example,
		// 1234.56 becomes "1234.6" in English or "1234,6" in German, and 45.0 becomes "45".
		NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
		formatter.setMaximumFractionDigits(1);
		formatter.setGroupingUsed(false);
		formatter.setMinimumIntegerDigits(1);
		return formatter.format(angleInDegree);
	}

	public static String formatTimestamp(Context context, Date createdAt) {
		// The language comes from the resource configuration rather than Locale.getDefault(). An
		// empty language falls back to "en".
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if (language != null && !language.equals("")) {
			mLocale = new Locale(language);
		}else {
			mLocale = new Locale("en");
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", mLocale);
		String date = dateFormat.format(createdAt);
		// English uses a 12-hour clock with an AM/PM marker. Every other language uses a 24-hour
		// clock. The date part is day/month/two-digit year in both cases.
		SimpleDateFormat format = mLocale.getLanguage().equalsIgnoreCase("en") ? new SimpleDateFormat("hh:mm a", mLocale) : new SimpleDateFormat("HH:mm", mLocale);
		date = date + " " + format.format(createdAt);
		return date;
	}

	public static String formatTimestampToDate(final Context context, final Date createdAt) {
		// Applies the same locale rule as formatTimestamp, but returns only the date part.
		final String language = context.getResources().getConfiguration().locale.getLanguage();
		if (language == null || language.equals("")) {
			mLocale = new Locale("en");
		} else {
			mLocale = new Locale(language);
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", mLocale);
		return dateFormat.format(createdAt);
	}

	public static String getCurrentTimeStamp(final long timeStamp) {
		// The pattern uses the default locale and time zone and includes milliseconds. format
		// accepts the epoch-millisecond long as a Number.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return dateFormat.format(timeStamp);
	}

	/**
	 * Adds a footer to a pdf page
	 *
	 * @param font       The font to use for the footer
	 * @param pageNumber The current page number to be written into the footer
	 * @param page       The page to add the footer to
	 * @param rgb        The color to use
	 * @throws Exception when an error occurs adding the page
	 */
	public static void addFooter(Font font, int pageNumber, Page page, int[] rgb) throws Exception {
		String footer = "" + String.valueOf(pageNumber);
		// The page number is placed 20 units in from the right edge, at the fixed y of 588.
		drawText(page, footer, font, page.getWidth() - 20, 588, rgb);
	}

	/**
	 * Same as the coloured overload, but always black.
	 */
	public static void drawMeasurementText(Page page, String data, double x, boolean isDiamond, Font font, double y) throws Exception {
		TextLine textLine = new TextLine(font, data);
		textLine.setPosition(x, y + 12);
		textLine.setColor(rgb_Black);
		textLine.drawOn(page);
	}

	public static void drawCircle(Page page, int[] rgb, double y) {
		try {
			// The circle is centred 17 units right of the page's horizontal middle and 3 units
			// above y. Errors are swallowed.
			Point point = new Point(page.getWidth() / 2 + 17, y - 3);
			point.setShape(0);
			point.setFillShape(true);
			point.setRadius(8.5);
			point.setColor(toRgb(rgb));
			point.drawOn(page);
		} catch (Exception e) {
		}
	}

	public static void drawRhombus(Canvas canvas, Paint paint, int centerX, int centerY, int rhombusWidth) {
		// Integer division rounds down, so an odd width such as 9 gives halfWidth 4 and diagonals
		// of 8. Both diagonals are equal, so the shape is a square rotated 45°. Canvas y grows
		// downward, so centerY + halfWidth is the bottom vertex.
		int halfWidth = rhombusWidth / 2;

		Path path = new Path();
		path.moveTo(centerX, centerY + halfWidth); // Bottom
		path.lineTo(centerX - halfWidth, centerY); // Left
		path.lineTo(centerX, centerY - halfWidth); // Top
		path.lineTo(centerX + halfWidth, centerY); // Right
		path.lineTo(centerX, centerY + halfWidth); // Back to Bottom
		path.close();

		canvas.drawPath(path, paint);

	}

	public static int returnResourceIdBasedOnMeasurementType(int measurementType) {
		// unknown types fall back to the single distance icon
		int resourceId = R.drawable.ic_distance1;
		// Codes 1, 2, 3, 4, 6, 7, 8, 9, 10 and 14 have their own icons. Code 1 gets the same icon
		// as the fallback.
		switch (measurementType) {
			case 6:
				resourceId = R.drawable.ic_minmax;
				break;
			case 1:
				resourceId = R.drawable.ic_distance1;
				break;
			case 8:
				resourceId = R.drawable.ic_distance2;
				break;
			case 7:
				resourceId = R.drawable.ic_distance3;
				break;
			case 9:
				resourceId = R.drawable.ic_distance4;
				break;
			case 2:
				resourceId = R.drawable.ic_area;
				break;
			case 3:
				resourceId = R.drawable.ic_volume;
				break;
			case 4:
				resourceId = R.drawable.ic_angle;
				break;
			case 14:
				resourceId = R.drawable.ic_trapezoid;
				break;
			case 10:
				resourceId = R.drawable.ic_wallarea;
				break;

		}
		return resourceId;
	}
}
