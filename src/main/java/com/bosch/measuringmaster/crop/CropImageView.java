/*
 * Displays a bitmap scaled to fit the view and lets the user drag a crop frame over it. The frame
 * lives in prevPoints and is created lazily by getFrame; frameOnScreen maps it to view pixels for
 * drawing and hit testing through scale and imageRect, which updateMatrix sets whenever the bitmap
 * or view size changes. Touch deltas are divided by scale before they move or resize the frame,
 * and clampFrame keeps it inside the bitmap after every change. getCroppedBitmap cuts the stored
 * frame out of the current, possibly rotated, bitmap.
 */
package com.bosch.measuringmaster.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view with a crop frame over it. The frame can be moved by
 * dragging inside it and resized by dragging one of its corners; in a ratio mode it keeps its
 * aspect ratio. The frame is kept in bitmap pixels, so getCroppedBitmap works before layout too.
 */
public class CropImageView extends ImageView {

    /**
     * A ratio of 0:0 keeps no ratio; RATIO_26_7 keeps width to height at 26 to 7.
     */
    public enum CropMode {
        FREE(0, 0), RATIO_26_7(26, 7);

        private final int ratioX;
        private final int ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Which part of the frame the current drag acts on, chosen by hitTest on ACTION_DOWN.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    /**
     * The image shown and cropped; rotateImage replaces it with the turned copy, and frame
     * coordinates always refer to this bitmap.
     */
    private Bitmap source;
    // crop frame of the last touch, in bitmap pixels; null means "start again from the default"
    private RectF prevPoints;
    private CropMode cropMode = CropMode.FREE;
    /**
     * Held in view pixels; resizeFrame divides it by scale to get bitmap pixels.
     */
    private float minFrameSizePx;
    /**
     * Half the side of each corner's square touch area in view pixels; the drawn handle circles
     * use a quarter of it as radius.
     */
    private float handleSizePx;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the bitmap lies in the view; it stays empty until updateMatrix runs on a laid-out
     * view, and while it is empty nothing is drawn over the image and touches are ignored.
     */
    private final RectF imageRect = new RectF();
    private float scale = 1f;
    private int touchMode = TOUCH_NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        minFrameSizePx = 50 * density;
        handleSizePx = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);
        // Translucent black (alpha 0xAA) that dims the image outside the frame.
        overlayPaint.setColor(0xAA000000);
        handlePaint.setColor(Color.WHITE);
        // The matrix scale type makes the view draw with the matrix that updateMatrix sets.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        source = bm;
        // An old frame is in the old bitmap's pixels, so it is dropped and the default frame is
        // built for the new image.
        prevPoints = null;
        super.setImageBitmap(bm);
        updateMatrix();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        // Dropped so that the default frame of the new mode's ratio is used next.
        prevPoints = null;
        invalidate();
    }

    public void setMinFrameSizeInDp(int minDp) {
        minFrameSizePx = minDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /** Forgets the current frame; the next draw or crop starts from the default frame again. */
    public void setPrevPointsNull() {
        prevPoints = null;
        invalidate();
    }

    /** Turns the image clockwise by the given angle; the frame is kept inside the new image. */
    public void rotateImage(RotateDegrees degrees) {
        if (source == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees.getValue());
        // For 90 degrees the new bitmap has width and height swapped while the frame keeps its
        // coordinates. E.g. a frame covering all of a 400x300 image is 400 wide after turning to
        // 300x400, so clampFrame shrinks it by min(300/400, 400/300) = 0.75 to 300x225 at the top
        // left.
        source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        super.setImageBitmap(source);
        if (prevPoints != null) {
            clampFrame(prevPoints);
        }
        updateMatrix();
    }

    /** The part of the image under the crop frame, or null while no image is set. */
    public Bitmap getCroppedBitmap() {
        if (source == null) {
            return null;
        }
        RectF frame = getFrame();
        // Edges are rounded to whole pixels, and the size is limited to the bitmap's remaining
        // width and height and kept at least 1, since createBitmap rejects a zero size or a region
        // past the edge.
        int x = Math.max(0, Math.round(frame.left));
        int y = Math.max(0, Math.round(frame.top));
        int w = Math.max(1, Math.min(source.getWidth() - x, Math.round(frame.width())));
        int h = Math.max(1, Math.min(source.getHeight() - y, Math.round(frame.height())));
        return Bitmap.createBitmap(source, x, y, w, h);
    }

    private RectF getFrame() {
        // Created on first use; callers change the returned rectangle in place, so moves and
        // resizes persist in prevPoints.
        if (prevPoints == null) {
            prevPoints = defaultFrame();
        }
        return prevPoints;
    }

    /** The largest frame of the mode's ratio centred in the image (the whole image in FREE mode). */
    private RectF defaultFrame() {
        float bw = source.getWidth();
        float bh = source.getHeight();
        float w = bw;
        float h = bh;
        // With a ratio, the side that is too long is cut: a 1040x700 image at 26:7 has 1040/700
        // below 26/7, so the height becomes 1040 / (26/7) = 280 and the frame is (0, 210, 1040,
        // 490).
        if (cropMode.ratioX > 0 && cropMode.ratioY > 0) {
            float ratio = (float) cropMode.ratioX / cropMode.ratioY;
            if (bw / bh > ratio) {
                w = bh * ratio;
            } else {
                h = bw / ratio;
            }
        }
        float left = (bw - w) / 2f;
        float top = (bh - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    private void clampFrame(RectF frame) {
        float bw = source.getWidth();
        float bh = source.getHeight();
        // A frame larger than the image is first shrunk about its top-left corner by one factor
        // for both sides, which keeps its aspect ratio.
        if (frame.width() > bw || frame.height() > bh) {
            float f = Math.min(bw / frame.width(), bh / frame.height());
            frame.right = frame.left + frame.width() * f;
            frame.bottom = frame.top + frame.height() * f;
        }
        float dx = 0;
        float dy = 0;
        // It is then shifted back inside; after shrinking it fits, so at most one edge per axis
        // can stick out.
        if (frame.left < 0) {
            dx = -frame.left;
        } else if (frame.right > bw) {
            dx = bw - frame.right;
        }
        if (frame.top < 0) {
            dy = -frame.top;
        } else if (frame.bottom > bh) {
            dy = bh - frame.bottom;
        }
        frame.offset(dx, dy);
    }

    private void updateMatrix() {
        // Before layout the view has no size; onSizeChanged calls this again once it has one.
        if (source == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fits the whole bitmap and centres it: a 2000x500 bitmap in a 1000x500 view gets scale
        // min(0.5, 1) = 0.5, is drawn 1000x250 and starts 125 pixels from the top.
        scale = Math.min(vw / source.getWidth(), vh / source.getHeight());
        float dw = source.getWidth() * scale;
        float dh = source.getHeight() * scale;
        float left = getPaddingLeft() + (vw - dw) / 2f;
        float top = getPaddingTop() + (vh - dh) / 2f;
        imageRect.set(left, top, left + dw, top + dh);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(left, top);
        setImageMatrix(m);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private RectF frameOnScreen() {
        RectF f = getFrame();
        // A new rectangle each call, so drawing and hit testing never change the stored frame.
        return new RectF(imageRect.left + f.left * scale, imageRect.top + f.top * scale,
                imageRect.left + f.right * scale, imageRect.top + f.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (source == null || d == null || imageRect.isEmpty()) {
            return;
        }
        RectF f = frameOnScreen();
        // Four strips dim the image around the frame: above and below across the full width, then
        // left and right at the frame's height.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, f.top, overlayPaint);
        canvas.drawRect(imageRect.left, f.bottom, imageRect.right, imageRect.bottom, overlayPaint);
        canvas.drawRect(imageRect.left, f.top, f.left, f.bottom, overlayPaint);
        canvas.drawRect(f.right, f.top, imageRect.right, f.bottom, overlayPaint);
        canvas.drawRect(f, framePaint);
        float r = handleSizePx / 4f;
        canvas.drawCircle(f.left, f.top, r, handlePaint);
        canvas.drawCircle(f.right, f.top, r, handlePaint);
        canvas.drawCircle(f.left, f.bottom, r, handlePaint);
        canvas.drawCircle(f.right, f.bottom, r, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (source == null || imageRect.isEmpty() || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = hitTest(x, y);
                lastX = x;
                lastY = y;
                // A touch outside the frame and its corners is not consumed, so the rest of that
                // gesture is not delivered here.
                return touchMode != TOUCH_NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_NONE) {
                    return false;
                }
                // Screen movement is turned into bitmap pixels, the unit the frame is kept in.
                float dx = (x - lastX) / scale;
                float dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                if (touchMode == TOUCH_MOVE) {
                    getFrame().offset(dx, dy);
                    // A drag inside changes only the position; clampFrame then pushes the frame
                    // back inside the image.
                    clampFrame(getFrame());
                } else {
                    resizeFrame(dx, dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                return true;
            default:
                return true;
        }
    }

    private int hitTest(float x, float y) {
        RectF f = frameOnScreen();
        // Corners are tried before the inside and in this order, so when the touch areas of a
        // small frame overlap, the earlier corner wins.
        if (near(x, y, f.left, f.top)) {
            return TOUCH_LEFT_TOP;
        }
        if (near(x, y, f.right, f.top)) {
            return TOUCH_RIGHT_TOP;
        }
        if (near(x, y, f.left, f.bottom)) {
            return TOUCH_LEFT_BOTTOM;
        }
        if (near(x, y, f.right, f.bottom)) {
            return TOUCH_RIGHT_BOTTOM;
        }
        return f.contains(x, y) ? TOUCH_MOVE : TOUCH_NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= handleSizePx && Math.abs(y - py) <= handleSizePx;
    }

    /** Moves the touched corner; the opposite corner stays. Keeps ratio, minimum size and bounds. */
    private void resizeFrame(float dx, float dy) {
        RectF f = getFrame();
        boolean left = touchMode == TOUCH_LEFT_TOP || touchMode == TOUCH_LEFT_BOTTOM;
        boolean top = touchMode == TOUCH_LEFT_TOP || touchMode == TOUCH_RIGHT_TOP;
        // Dragging a left or top corner left or up enlarges the frame, hence the sign flip for
        // those sides.
        float w = f.width() + (left ? -dx : dx);
        float h = f.height() + (top ? -dy : dy);
        // The minimum is converted from view to bitmap pixels; the maximum is the room from the
        // fixed edge to the image border.
        float min = minFrameSizePx / scale;
        float maxW = left ? f.right : source.getWidth() - f.left;
        float maxH = top ? f.bottom : source.getHeight() - f.top;
        if (cropMode.ratioX > 0 && cropMode.ratioY > 0) {
            float ratio = (float) cropMode.ratioX / cropMode.ratioY;
            // The axis that moved more, weighed by the ratio, sets the size and the other side
            // follows it.
            if (Math.abs(dx) >= Math.abs(dy) * ratio) {
                h = w / ratio;
            } else {
                w = h * ratio;
            }
            // For a wide ratio the width minimum is min * ratio, so the height does not fall below
            // min either: at 26:7 and a minimum of 50 the frame is at least about 185.7 x 50.
            float minW = Math.max(min, min * ratio);
            if (w < minW) {
                w = minW;
                h = w / ratio;
            }
            // The bound checks come after the minimum, so on an image too small for the minimum
            // the bounds win; the height check can shrink the width once more.
            if (w > maxW) {
                w = maxW;
                h = w / ratio;
            }
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        } else {
            // Without a ratio each side is clamped on its own, and the minimum is applied last, so
            // it wins over the bounds.
            w = Math.max(min, Math.min(w, maxW));
            h = Math.max(min, Math.min(h, maxH));
        }
        // The edge opposite the touched corner stays put and the moved edge is placed from the new
        // size.
        if (left) {
            f.left = f.right - w;
        } else {
            f.right = f.left + w;
        }
        if (top) {
            f.top = f.bottom - h;
        } else {
            f.bottom = f.top + h;
        }
        clampFrame(f);
    }
}
