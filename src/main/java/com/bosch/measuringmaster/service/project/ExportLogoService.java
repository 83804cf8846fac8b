/*
 * Imports a picture chosen as a logo and opens LogoCropActivity on a prepared copy. It decodes the
 * file named by the intent's "PICTURE_PATH" extra down to roughly screen size, turns it by its
 * EXIF orientation and scales it against the display. The result is saved as a temporary JPEG in
 * the app data directory. Failures are reported through a "LOGO_IMPORT_ERROR" broadcast carrying a
 * path, rather than by throwing. readBitmap and saveBitmap carry out the decode and write steps
 * for onHandleIntent.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.bosch.measuringmaster.ui.activity.LogoCropActivity;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportLogoService extends IntentService {
    private static final String TAG = "ExportLogoService";

    public ExportLogoService() {
        super("ExportLogoService");
    }

    /**
     * Sends a plain broadcast with the given action; the path extra is left out when sketchPath is
     * null, so receivers must handle it being absent.
     */
    private void broadcastIntent(String activity, String sketchPath) {
        // Create the intent for the given action, carrying the picture path if present
        Intent intent = new Intent();
        intent.setAction(activity);
        if (sketchPath != null) {
            intent.putExtra("PICTURE_PATH", sketchPath);
        }

        sendBroadcast(intent);
    }

    /**
     * Same as broadcastIntent, but always adds the boolean "ORIENTATION_FLAG" extra.
     */
    private void broadcastIntentWithOrientation(String activity, String sketchPath, boolean orientationFlag) {
        // Create the intent for the given action, carrying the picture path if present
        Intent intent = new Intent();
        intent.setAction(activity);
        if (sketchPath != null) {
            intent.putExtra("PICTURE_PATH", sketchPath);
        }
        intent.putExtra("ORIENTATION_FLAG", orientationFlag);
        sendBroadcast(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String picturePath = intent.getStringExtra("PICTURE_PATH");

        // The source file must exist before anything is decoded; otherwise the error broadcast
        // carries the requested path.
        File logoFile = new File(picturePath);
        if (!logoFile.exists()) {
            Log.e(TAG, "Can't find selected picture: " + logoFile.getAbsolutePath());
            broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
            return;
        }
        File logoDir = FileUtils.getRootDataDir();
        if (!logoDir.exists()) {
            if (!logoDir.mkdirs()) {
                Log.e(TAG, "Can't create sketches directory: " + logoDir.getAbsolutePath());
                broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
            }
        }

        // With inJustDecodeBounds set, decodeFile reads only the image header and allocates no
        // pixel memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
        Point reqImgDim = new Point();
        DeviceUtils.getDisplaySize(this, reqImgDim);
        // The longer display side bounds both dimensions of the first decode, so portrait and
        // landscape pictures are treated alike; on a 1080x1920 display, maxSize is 1920.
        float maxSize = reqImgDim.x > reqImgDim.y ? reqImgDim.x : reqImgDim.y;

        try {

            Bitmap decodedBitmap = readBitmap(logoFile, (int) maxSize, (int) maxSize);
            // readBitmap returns null when the file cannot be decoded as an image, which ends the
            // import with an error broadcast.
            if (decodedBitmap == null) {
                broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
                return;
            }
            float maxWidth = reqImgDim.x;
            float maxHeight = reqImgDim.y;

            //auto Orientation
            int orientation = 0;
            // Reading EXIF is best-effort: any exception leaves orientation at 0, which the next
            // switch maps to no rotation.
            try {
                String fileLocation = logoFile.getAbsolutePath();
                File file = new File(fileLocation);
                String filePath = file.getAbsolutePath();
                ExifInterface exif = new ExifInterface(filePath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // Only the normal tag and the three pure rotations are recognised; mirrored or
                // transposed tags keep their value and fall to the default case below.
                switch (orientation) {

                    case ExifInterface.ORIENTATION_NORMAL:
                        orientation = 1;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 6;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 3;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 8;
                        break;

                }
            } catch (Exception ex) {
                // ignore
            }

            int rotate = 0;
            // For example, a tag of ORIENTATION_ROTATE_90 gives 90 degrees and
            // ORIENTATION_ROTATE_270 gives 270.
            switch (orientation) {
                case 6:
                    rotate = 90;
                    break;
                case 3:
                    rotate = 180;
                    break;
                case 8:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // Filtering is turned on for the rotated copy; for 90 or 270 degrees the width and
            // height swap, so scaling comes after rotation.
            Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            // Scaled against the display's own width and height rather than the longer side used
            // for decoding.
            Bitmap resizedBitmap = BitmapUtils.scaleToSize(rotatedBitmap, maxWidth, maxHeight);
            if (resizedBitmap != null) {
                File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // The file name is fixed, so each import overwrites the previous temporary logo in
                // the data directory.
                File file = new File(FileUtils.getDataDir().toString(), "Templogo.jpeg");

                saveBitmap(resizedBitmap, file);
                // A missing public DCIM directory ends the import with an error, after the
                // temporary file has already been written.
                if (!exportDir.exists()) {
                    broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
                    return;
                }
                // The crop screen starts only if the save produced a file; FLAG_ACTIVITY_NEW_TASK
                // is required to start an activity from a service context.
                if (file.exists()) {
                    Intent cropLogo = new Intent(this, LogoCropActivity.class);
                    cropLogo.putExtra("texturePath", file.toString());
                    cropLogo.putExtra("picture.jpeg", "Templogo.jpeg");
                    cropLogo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(cropLogo);

                }

            } else {
                broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
            }

        } catch (OutOfMemoryError | Exception oom) {
            broadcastIntent("LOGO_IMPORT_ERROR", picturePath);
        }


    }

    /**
     * Decodes in two passes. The first reads only the dimensions, from which calculateInSampleSize
     * picks a subsampling factor for the requested bounds, and the second decodes the pixels at
     * that reduced size. Returns null if the second decode yields no image.
     */
    private Bitmap readBitmap(File pictureFile, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

        if (null == bitmap) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Writes the bitmap as JPEG at quality 70. Any failure, including running out of memory, sends
     * an error broadcast carrying the destination path rather than the source, and the stream is
     * closed whenever it was opened.
     */
    private void saveBitmap(Bitmap bitmap, File mFilePath) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(mFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
        } catch (FileNotFoundException e) {
            broadcastIntent("LOGO_IMPORT_ERROR", mFilePath.toString());
        } catch (OutOfMemoryError er) {
            broadcastIntent("LOGO_IMPORT_ERROR", mFilePath.toString());
        } catch (Exception e) {
            broadcastIntent("LOGO_IMPORT_ERROR", mFilePath.toString());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

}
