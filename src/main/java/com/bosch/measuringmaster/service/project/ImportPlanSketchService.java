/*
 * Turns a picked image file into a display-sized plan image, saves it as plan.jpeg in the root
 * data directory and reports the outcome by broadcast. onHandleIntent reads the source path from
 * the PICTURE_PATH extra and decodes a subsampled bitmap through readBitmap. It then fits the
 * bitmap to the display: when the screen_size resource is 10 it swaps the target box to match the
 * image's orientation, and otherwise it rotates the bitmap first. saveBitmap writes the result.
 * Success sends SKETCH_CREATE_OK with the source path and a landscape flag, and failures send
 * SKETCH_CREATE_ERROR.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs off the main thread and handles queued intents one at a
 * time.
 */
public class ImportPlanSketchService extends IntentService {

    private static final String TAG = "ImportPlanSketchService";

    public ImportPlanSketchService() {
        super(TAG);
    }

    /**
     * The extra is added only for a non-null path, so a null path yields a bare action broadcast.
     */
    private void broadcastIntent(String action, String picturePath){
        Intent intent = new Intent();
        intent.setAction(action);
        if(picturePath != null)
            intent.putExtra("PICTURE_PATH", picturePath);
        sendBroadcast(intent);
    }

    /**
     * Receivers read ORIENTATION_FLAG as true when the saved bitmap is wider than it is tall.
     */
    private void broadcastIntentWithOrientation(String action, String picturePath, boolean isLandscape){
        Intent intent = new Intent();
        intent.setAction(action);
        if(picturePath != null)
            intent.putExtra("PICTURE_PATH", picturePath);
        intent.putExtra("ORIENTATION_FLAG", isLandscape);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String imagePath = intent.getStringExtra("PICTURE_PATH");
        File mSelectedImage = new File(imagePath);
        if (!mSelectedImage.exists()) {
            Log.e(TAG, "Can't find selected picture: " + mSelectedImage.getAbsolutePath());
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;
        }
        File sketchDir = FileUtils.getRootDataDir();
        if (!sketchDir.exists() && !sketchDir.mkdirs()) {
            Log.e(TAG, "Can't create sketches directory: " + sketchDir.getAbsolutePath());
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mSelectedImage.getAbsolutePath(), bounds);

        Point displaySize = new Point();
        DeviceUtils.getDisplaySize(this, displaySize);

        // The longer display side is used for both required dimensions, so the decoded image is
        // large enough in either orientation; a 1080x1920 display gives 1920 for both.
        int bitmapSize = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
        Bitmap bitmap;
        Bitmap displayBitmap;

        try {
            bitmap = readBitmap(mSelectedImage, bitmapSize, bitmapSize);

            if (bitmap == null) {
                broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
                return;
            }

            // In the EXIF branch below these stay the plain display size; only the screen_size 10
            // branch may swap them.
            float width = displaySize.x; // accurate width of device screen
            float height = displaySize.y; // accurate height of device screen

            // On this screen size no rotation is applied; instead the target box follows the
            // image. For example, a 4000x3000 image on a 1080x1920 display is scaled into
            // 1920x1080.
            if (getApplicationContext().getResources().getInteger(R.integer.screen_size) == 10) {

                if (bitmap.getWidth() > bitmap.getHeight()) { // horizontal image
                    if (displaySize.y > displaySize.x) { // vertical device
                        width = displaySize.y;
                        height = displaySize.x;
                    }
                } else { // vertical image
                    if (displaySize.x > displaySize.y) { // horizontal device
                        width = displaySize.y;
                        height = displaySize.x;
                    }
                }

                // A null result is treated as failure below.
                displayBitmap = BitmapUtils.scaleToSize(
                        bitmap, width, height
                );

                if (displayBitmap != null) {
                    // Both branches write the same file name, so each run replaces the previous
                    // plan image.
                    File newFile = new File(sketchDir, "plan.jpeg");
                    saveBitmap(displayBitmap, newFile);
                    // saveBitmap returns nothing and reports its own errors, so the file's
                    // existence is the success test here.
                    if (newFile.exists()) {
                        broadcastIntentWithOrientation("SKETCH_CREATE_OK", imagePath, displayBitmap.getWidth() > displayBitmap.getHeight());
                        return;
                    }
                }

                broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
                return;

            }

            // other screen sizes: rotate the image by its EXIF orientation
            ExifInterface exif = null;
            // If reading EXIF throws, the empty catch leaves orientation UNDEFINED and the angle
            // at 0.
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            int rotationAngle = 0;

            try {

                File exifSourceFile = new File(mSelectedImage.getAbsolutePath());
                exif = new ExifInterface(exifSourceFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Only the four listed tags map to an angle; flipped, transposed or undefined
                // orientations keep 0.
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    rotationAngle = 0;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationAngle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationAngle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationAngle = 270;
                }

            } catch (Exception e) {

            }

            Matrix matrix = new Matrix();

            // For a wider-than-tall bitmap the EXIF angle is replaced, so the mapped angle only
            // survives for portrait or square bitmaps. A 4000x3000 bitmap tagged NORMAL still
            // turns 90 degrees and becomes 3000x4000, while a 3000x4000 bitmap tagged ROTATE_90 is
            // rotated 90 degrees from EXIF.
            if (bitmap.getWidth() > bitmap.getHeight()) { // check for horizontal image
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180 && Build.MANUFACTURER.equals("Google")) {
                    rotationAngle = -90; // rotate backwards on Google devices
                } else {
                    rotationAngle = 90;
                }
            }

            matrix.postRotate(rotationAngle);
            // createBitmap with the matrix returns a rotated, filtered copy; at 90 or 270 degrees
            // its width and height are swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            displayBitmap = BitmapUtils.scaleToSize(
                    bitmap, width, height
            );

            if (displayBitmap != null) {
                File newFile = new File(sketchDir, "plan.jpeg");
                saveBitmap(displayBitmap, newFile);

                if (newFile.exists()) {
                    broadcastIntentWithOrientation("SKETCH_CREATE_OK", imagePath, displayBitmap.getWidth() > displayBitmap.getHeight());
                    return;
                }
            }

            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;

        } catch (OutOfMemoryError error) {
            Log.e(TAG, "OutOfMemoryError in sketch", error);
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;
        } catch (Exception exception) {
            Log.e(TAG, "Exception in sketch", exception);
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and
     * BitmapUtils.calculateInSampleSize turns them into a subsampling factor for the real decode.
     * The result is null when the file cannot be decoded as an image, and otherwise a full-size
     * copy of the decoded bitmap.
     */
    private Bitmap readBitmap(File image, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        // Let's go for real decode!
        options.inJustDecodeBounds = false;

        Bitmap originalBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        if (originalBitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
    }

    /**
     * Writes JPEG at quality 70 on the 0–100 scale. On failure it broadcasts SKETCH_CREATE_ERROR
     * carrying the output file's path rather than the source path, and the caller then sends its
     * own error when the file is missing. The stream is closed in finally, and close failures are
     * ignored.
     */
    private void saveBitmap(Bitmap bmp, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (FileNotFoundException e) {
            broadcastIntent("SKETCH_CREATE_ERROR", file.toString());
        } catch (OutOfMemoryError error) {
            broadcastIntent("SKETCH_CREATE_ERROR", file.toString());
        } catch (Exception exception) {
            broadcastIntent("SKETCH_CREATE_ERROR", file.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException exception) {

            }
        }
    }


}
