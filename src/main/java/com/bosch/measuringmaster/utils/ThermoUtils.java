/*
 * Renders a thermo model into a bitmap for JPEG export. A canvas sized from DeviceUtils' available
 * picture space gets the model's picture drawn centred and scaled to fit, then a ThermoBaseView in
 * export mode draws on top of it. The result is cropped to the draft view size and rotated by an
 * angle chosen from the capture or creation orientation and the device manufacturer. Returns null
 * when the picture file cannot be decoded.
 */
package com.bosch.measuringmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.view.ThermoBaseView;

public class ThermoUtils {

    /**
     * Opaque white in ARGB.
     */
    public static final int WALL_COLOR = 0xffffffff;

    /**
     * Display metrics come from MeasuringMasterApp's current activity; the activity parameter is
     * used only to build the ThermoBaseView.
     */
    public static Bitmap generateThermoJpegImage(Context context, ThermoModel model, ExportSettings exportSettings, Activity activity)  {
        Bitmap lastBitmap = null;
        final Path path = new Path();
        final Matrix matrix = new Matrix();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Canvas canvasLine = new Canvas();

        final DisplayMetrics metrics = new DisplayMetrics();
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Index 0 is the width and index 1 the height of the output bitmap.
        int[] planRatioDimenstions = DeviceUtils.getAvailableSpaceForPicture(metrics, context);

        final int planRatioX = planRatioDimenstions[0];
        final int planRatioY = planRatioDimenstions[1];

        Bitmap currentlyDisplayedBMP = Bitmap.createBitmap(planRatioX, planRatioY, Bitmap.Config.ARGB_8888);
        canvasLine.drawColor(WALL_COLOR);
        canvasLine.setBitmap(currentlyDisplayedBMP);

        // decodeFile gives null for a missing or unreadable file, which skips all drawing and
        // returns null.
        Bitmap originalPictureWorkingBitmap = BitmapFactory.decodeFile(model.getPathToPicture());
        if (originalPictureWorkingBitmap != null) {
            int picture_width = originalPictureWorkingBitmap.getWidth();
            int picture_height = originalPictureWorkingBitmap.getHeight();

            float result_width = planRatioX;
            float result_height = planRatioY;

            final float scalex = result_width
                / (float) picture_width;
            final float scaley = result_height
                / (float) picture_height;
            // The smaller factor makes the whole picture fit: a 1000x800 area and a 4000x2000
            // picture give scalex 0.25 and scaley 0.4, so scale 0.25, a 1000x500 image, shiftx 0
            // and shifty 150.
            final float scale = Math.min(scalex, scaley);

            final float shiftx = (result_width - (float) picture_width * scale) / 2.0f;
            final float shifty = (result_height - (float) picture_height * scale) / 2.0f;

            final RectF scr = new RectF(shiftx, shifty, picture_width * scale + shiftx,
                picture_height * scale + shifty);
            canvasLine.save();
            canvasLine.drawColor(WALL_COLOR);
            canvasLine.drawBitmap(originalPictureWorkingBitmap, null, scr, null);
            canvasLine.restore();

            path.transform(matrix);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xfffae42a);

            if (DeviceUtils.isTablet(context)) {
                paint.setStrokeWidth(8);
            } else {
                paint.setStrokeWidth(5);
            }

            // Configured for export in Select mode with no rotation, so the view draws the model
            // over the picture already on canvasLine.
            ThermoBaseView baseView = new ThermoBaseView(activity);
            baseView.setThermo(model);
            baseView.setExportSettings(exportSettings);
            baseView.setDisplayMode(DisplayMode.Export);
            baseView.setActionMode(PlanActionMode.Select);
            baseView.setRotation(0);
            baseView.setThermoPdfExport(true);
            baseView.setDrawImageFlag(true);
            baseView.setJpegExport(true);
            baseView.setScreenScale(model.getScreenScale());

            baseView.draw(canvasLine);

            final Matrix mat = new Matrix();
            final String manufacturer = Build.MANUFACTURER;

            // Rotate the rendered image according to the orientation the picture was captured in
            if (model.getCapturedImageOrientationAngle() != -1) {
                // Only the manufacturer string matched here takes this branch; equals is
                // case-sensitive.
                if (manufacturer.equals("samsung")) {
                    final int rotation = MeasuringMasterApp.getActivity() .getWindowManager().getDefaultDisplay().getRotation();
                    if (DeviceUtils.isTablet(context)) {
                        boolean isDeviceInLandscape = DeviceUtils.isLandscape(context);
                        // On tablets, a landscape flag with rotation 0 or 180, or a portrait flag
                        // with rotation 90 or 270, makes captured values 8 and 6 rotate by -90 and
                        // 90; otherwise values 1 and 3 do. Any other value leaves mat as the
                        // identity.
                        if ((isDeviceInLandscape && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                            || (!isDeviceInLandscape && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                            if (model.getCapturedImageOrientationAngle() == 8) {
                                mat.postRotate(-90);
                            } else if (model.getCapturedImageOrientationAngle() == 6) {
                                mat.postRotate(90);
                            }
                        } else {
                            if (model.getCapturedImageOrientationAngle() == 1) {
                                mat.postRotate(-90);
                            } else if (model.getCapturedImageOrientationAngle() == 3) {
                                mat.postRotate(90);
                            }
                        }
                    } else {
                        if (model.getCapturedImageOrientationAngle() == 1) {
                            mat.postRotate(-90);
                        } else if (model.getCapturedImageOrientationAngle() == 3) {
                            mat.postRotate(90);
                        }
                    }
                } else {
                    // Other manufacturers rotate only when the model reports a landscape image.
                    if (model.isImageOrientationTypeLandscape()) {
                        mat.postRotate(-90);
                    }
                }
            } else {
                // no captured orientation: use the rotation at creation time
                if (manufacturer.equals("samsung")) {
                    // Creation angle 3 turns by 90 and 1 by -90; other values leave the image
                    // unrotated.
                    if (model.getCreateRotationAngle() == 3) {
                        mat.postRotate(90);
                    } else if (model.getCreateRotationAngle() == 1) {
                        mat.postRotate(-90);
                    }
                } else {
                    // Here both creation angles 1 and 3 turn by -90.
                    if (model.getCreateRotationAngle() == 3
                        || model.getCreateRotationAngle() == 1) {
                        mat.postRotate(-90);
                    }
                }
            }

            final Canvas canvasImage = new Canvas(currentlyDisplayedBMP);
            // Crops from the top-left corner to the smaller of bitmap and draft view sizes, then
            // applies mat with filtering. A 1080x1500 bitmap and a 1080x1400 draft view give a
            // 1080x1400 region, which a 90 degree turn makes 1400x1080.
            Bitmap resizedBitmap = Bitmap.createBitmap(currentlyDisplayedBMP, 0, 0,
                currentlyDisplayedBMP.getWidth() < model.getDraftViewWidth() ? currentlyDisplayedBMP.getWidth() : model.getDraftViewWidth(),
                currentlyDisplayedBMP.getHeight() < model.getDraftViewHeight() ? currentlyDisplayedBMP.getHeight() : model.getDraftViewHeight(),
                mat, true);
            // The copy is drawn back into scr on the working bitmap, but the cropped, rotated copy
            // is what the method returns.
            canvasImage.drawBitmap(resizedBitmap, null, scr, new Paint());

            lastBitmap = resizedBitmap;
        }
        return lastBitmap;
    }

}
