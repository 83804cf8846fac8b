/*
 * Describes a text label by centre, text, colours, size, padding and an optional angle, and draws
 * it as a rounded filled rectangle with the text on top. Paints and bounds are built on first use
 * and cached; setters for size and colours drop the matching paint and setCenter drops the bounds,
 * so the next draw rebuilds them. Without an angle the text is drawn centred on the centre point;
 * with one the rectangle is drawn rotated about the centre and the text follows a rotated baseline
 * path.
 */
package com.bosch.measuringmaster.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.bosch.measuringmaster.model.CGPoint;

import java.io.Serializable;

public class TextboxShape implements Serializable {

	private static final long serialVersionUID = 1L;

	private CGPoint center = new CGPoint(0, 0);
	private float textSize;
	private int backgroundColor;
	private String text;
	/**
	 * Null means level text; any set value, even 0, takes the rotated drawing path.
	 */
	private Float angle;

	private Paint textPaint;

	private Paint rectPaint;

	/**
	 * Computed once from text and padding and kept until setCenter clears it.
	 */
	private RectF bounds;

	private float paddingLeft;
	private float paddingRight;
	private float paddingTop;
	private float paddingBottom;

	private int textColor;

	public void draw(Canvas canvas) {
		// Null or empty text draws nothing, which also keeps getBounds from measuring null text.
		if (text == null || text.length() == 0) {
			return;
		}
		if (this.angle == null) {
			canvas.drawRect(getBounds(), getRectPaint(false));
			// Moving the baseline down a third of the text size puts the glyphs roughly centred on
			// center.y.
			canvas.drawText(this.text, center.x, center.y + textSize / 3,
					getTextPaint());
		} else {
			// rotate the text box
			canvas.save();
			canvas.rotate(this.angle, center.x, center.y);
			canvas.drawRect(getBounds(), getRectPaint(false));
			// The canvas is restored before the text because the text gets its own rotated path.
			canvas.restore();

			// The baseline runs between the padded left and right edges at the bottom padding
			// line; both ends are rotated about the centre and the centre-aligned text is laid
			// along it.
			float distFrombottom = getPaddingBottom();
			float[] pts = new float[4];
			pts[0] = getBounds().left + getPaddingLeft();
			pts[1] = getBounds().bottom - distFrombottom;
			pts[2] = getBounds().right - getPaddingRight();
			pts[3] = getBounds().bottom - distFrombottom;

			Matrix matrix = new Matrix();
			matrix.setRotate(angle, center.x, center.y);
			matrix.mapPoints(pts);

			Path path = new Path();
			path.moveTo(pts[0], pts[1]);// used for first point
			path.lineTo(pts[2], pts[3]);

			canvas.drawTextOnPath(this.text, path, 0, 0, getTextPaint());
		}
	}

	public RectF getBounds() {
		if (bounds == null) {
			Rect textBounds = new Rect();
			// Text is measured with the same paint used to draw it.
			getTextPaint().getTextBounds(text, 0, text.length(), textBounds);
			bounds = new RectF();
			// Halving integer Rect sizes truncates, e.g. a text width of 41 gives 20 on each side
			// before padding.
			bounds.top = center.y - textBounds.height() / 2 - paddingTop;
			bounds.left = center.x - textBounds.width() / 2 - paddingLeft;
			bounds.bottom = center.y + textBounds.height() / 2 + paddingBottom;
			bounds.right = center.x + textBounds.width() / 2 + paddingRight;
		}
		return bounds;
	}

	private Paint getTextPaint() {
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(this.textSize);
			textPaint.setColor(this.textColor);
		}
		return textPaint;
	}

	/**
	 * true gives a red outline, false a fill in the background colour; draw always passes false.
	 * Because the cached paint is shared, each call resets colour and style.
	 */
	private Paint getRectPaint(boolean isActive) {
		if (rectPaint == null) {
			rectPaint = new Paint();
			rectPaint.setAntiAlias(true);
			rectPaint.setDither(true);
			rectPaint.setStrokeJoin(Paint.Join.ROUND);
			rectPaint.setStrokeCap(Paint.Cap.ROUND);
			// Corners are rounded with radius 10.
			rectPaint.setPathEffect(new CornerPathEffect(10));
		}

		if(isActive){
			rectPaint.setColor(Color.RED);
			rectPaint.setStyle(Paint.Style.STROKE);
		}else{
			rectPaint.setColor(this.backgroundColor);
			rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		return rectPaint;
	}

	public float getTextSize() {
		return this.textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Dropping the paint makes the next draw use the new size.
		textPaint = null;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		// Dropping the paint makes the next draw use the new colour.
		rectPaint = null;
	}

	public Float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		// Until an angle is set the text is level; any value, even 0, uses the rotated path drawing.
		this.angle = angle;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CGPoint getCenter() {
		return center;
	}

	public void setCenter(CGPoint center) {
		this.center = center;
		bounds = null;
	}

	public void setPadding(float padding) {
		this.setPaddingBottom(padding);
		this.setPaddingLeft(padding);
		this.setPaddingRight(padding);
		this.setPaddingTop(padding);
	}

	/**
	 * The first argument sets top and bottom, the second left and right.
	 */
	public void setPadding(float paddingY, float paddingX) {
		setPaddingBottom(paddingY);
		setPaddingTop(paddingY);
		setPaddingLeft(paddingX);
		setPaddingRight(paddingX);
	}

	public float getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(float paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public float getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(float paddingRight) {
		this.paddingRight = paddingRight;
	}

	public float getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(float paddingTop) {
		this.paddingTop = paddingTop;
	}

	public float getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(float paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		// Dropping the paint makes the next draw use the new text colour.
		textPaint = null;
	}
}
