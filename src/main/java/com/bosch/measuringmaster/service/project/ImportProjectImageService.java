/*
 * Copies a picked image, subsampled and rotated upright, to project.jpeg in the root data
 * directory and reports the outcome by broadcast. onHandleIntent checks the source file and the
 * directory, then reads the bounds to pick an inSampleSize against 1024. It takes a rotation from
 * BitmapUtils.rotationForImage, decodes, applies the rotation through a Matrix copy and hands the
 * bitmap to saveBitmap. Broadcasts carry no extras: TEMPLATE_LOGO_CREATE_OK on success and
 * TEMPLATE_LOGO__CREATE_ERROR, spelled with a double underscore, on failure.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportProjectImageService extends IntentService {

    private static final String TAG = "ImportProjectImageService";

    public ImportProjectImageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String imagePath = intent.getStringExtra("PICTURE_PATH");
        File mSelectedImage = new File(imagePath);
        if (!mSelectedImage.exists()) {
            Log.e(TAG, "Can't find selected picture: " + mSelectedImage.getAbsolutePath());
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
            return;
        }

        File projectLogoDir = FileUtils.getRootDataDir();
        if (!projectLogoDir.exists() && !projectLogoDir.mkdirs()) {
            Log.e(TAG, "Can't create templates directory: " + projectLogoDir.getAbsolutePath());
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
            return;
        }


        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With density scaling off, inSampleSize is the only thing that shrinks the decoded
            // bitmap.
            o.inScaled = false;
            BitmapFactory.decodeFile(mSelectedImage.getAbsolutePath(), o);
            // Find the correct scale value.
            final int REQUIRED_SIZE = 1024;
            // The same options object is reused for the real decode, so the computed sample size
            // carries over once inJustDecodeBounds is cleared.
            o.inSampleSize = BitmapUtils.calculateInSampleSize(o,REQUIRED_SIZE, REQUIRED_SIZE,true);

            int rotation = BitmapUtils.rotationForImage(this, Uri.fromFile(mSelectedImage));
            Matrix matrix = new Matrix();
            // A zero rotation leaves the identity matrix, and createBitmap then yields an
            // unrotated copy of the same size.
            if (rotation != 0f) {
                matrix.preRotate(rotation);
            }

            // set inJustDecodeBounds=false for actual decoding
            o.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, o);


            // A null bitmap means the file could not be decoded as an image.
            if (bitmap == null) {
                sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
                return;
            }

            // With filter false the rotated copy is made without bilinear filtering; a 90 or 270
            // degree rotation swaps the width and height.
            Bitmap updatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            File newFile = new File(projectLogoDir, "project.jpeg");
            saveBitmap(updatedBitmap, newFile);
            // saveBitmap returns nothing, so the file's existence decides which broadcast is sent;
            // a failed save can produce its own error broadcast before this one.
            if (newFile.exists()) {
                sendBroadcast(new Intent("TEMPLATE_LOGO_CREATE_OK"));
            } else {
                sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
            }

        }
        catch (OutOfMemoryError error){
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
            Log.e(TAG, "OutOfMemoryError ", error);
        }
        catch (Exception exception) {
            Log.e(TAG, "Exception", exception);
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
        }

    }

    /**
     * Writes JPEG at quality 100, the top of the 0–100 scale. Each failure is logged and broadcast
     * as TEMPLATE_LOGO__CREATE_ERROR, and the stream is closed in finally.
     */
    private void saveBitmap(Bitmap bmp, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Can't create sketch file: " + file.getAbsolutePath());
            Log.e(TAG, "FileNotFoundException", e);
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "OutOfMemoryError in sketch", error);
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
        } catch (Exception exception) {
            Log.e(TAG, "OutOfMemoryError in sketch", exception);
            sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException exception) {
                Log.e(TAG, "FileOutputStream close failed ", exception);
            }

        }

    }
}
