package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.GTCMetaDataContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Various utility methods for bitmap manipulation.
 */
public class BitmapUtils {

    private static final int JPG_IMAGE_COMPRESSION_QUALITY = 80;
    private static final String LOG_TAG = "BitmapUtils";

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, true);
    }

    /**
     * Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options} object
     * when decoding bitmaps using the decode* methods from
     * {@link android.graphics.BitmapFactory}. This implementation calculates the closest
     * inSampleSize that will result in the final decoded bitmap having a width and height equal to
     * or larger than the requested width and height. This implementation does not ensure a power of
     * 2 is returned for inSampleSize which can be faster when decoding but results in a larger
     * bitmap which isn't as useful for caching purposes.
     *
     * @param options options holding the raw width and height of the image
     * @param reqWidth The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @param preferEqualOrLarger <code>true</code> to prefer an image that is equal to or larger
     *            than the required size, <code>false</code> for smaller.
     * @return The value to be used for inSampleSize.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight, boolean preferEqualOrLarger) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 when the image already fits within both requested dimensions.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio keeps the image at least the requested size, the larger one below it
            inSampleSize = preferEqualOrLarger ? Math.min(heightRatio, widthRatio) : Math.max(
                    heightRatio, widthRatio);

        }

        return inSampleSize;
    }

    /**
     * Looks up the number of degrees by which the image should be rotated before display based on
     * its metadata
     *
     * Tries for both content and file Uri's.
     *
     * @param imageUri scheme(path) of the saved image to be rotated
     * @return number of degrees to rotate, 0 if no rotation is needed
     */
    public static int rotationForImage(Context context, Uri imageUri) {

        // try content scheme
        if (imageUri.getScheme().equals("content")) {
            // For content Uris the orientation column already holds degrees, so it is returned
            // without conversion.
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(imageUri, projection, null, null, null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } else if (imageUri.getScheme().equals("file")) { // try file scheme
            try {
                ExifInterface exif = new ExifInterface(imageUri.getPath());
                // An image with no orientation tag defaults to 1, which maps to 0 degrees.
                int rotation = (int)exifOrientationToDegrees(
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
                return rotation;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error checking exif", e);
            }
        }

        return 0;
    }

    /**
     * Scales the image to the given size and crops its center according to the camera scale of the
     * given meta data.
     *
     * @return the scaled bitmap, or null if no bitmap or meta data is given
     */
    public static Bitmap scaleBitmap(Bitmap sourceBitmap, float scaleX, float scaleY,
            GTCMetaDataContainer gtcMetaData) {
        if (sourceBitmap == null) {
            return null;
        }

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleX / width, scaleY / height);

        if (gtcMetaData != null) {
            float scale = gtcMetaData.getFlVisCamScaleVgaQvga();
            int newHeight = height;
            int newWidth = width;
            // A camera scale below 1 keeps the full image; a scale of 2 on 640x480 crops the
            // centered 320x240 region.
            if (scale >= 1.0) {
                newHeight = (int) (height / scale);
                newWidth = (int) (width / scale);
            }
            // The offsets center the crop; for 640x480 cropped to 320x240 they are 160 and 120.
            return Bitmap.createBitmap(sourceBitmap, (width - newWidth) / 2, (height - newHeight)/2,
                    newWidth, newHeight, matrix, true);
        }

        // Returns null when no meta data is given, even though a source bitmap exists.
        return null;
    }

    /**
     * Returns a rotated image according to the EXIF information in the file.
     *
     * @param imagePath path to the image file
     * @param sourceBitmap bmp to possibly be rotated
     * @return rotated bitmap or the input bitmap, if no rotation needed
     */
    public static Bitmap getExifRotation(String imagePath, Bitmap sourceBitmap) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException ", e);
        }

        if (exif == null) {
            return sourceBitmap;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

        // Determine if image has to be rotated
        switch (orientation) {
            case 6: // 6 : 90 degree
                // rotateImage recycles the bitmap passed in, so callers must use only the returned
                // bitmap afterwards.
                sourceBitmap = rotateImage(sourceBitmap, 90);
                break;
            case 3: // 3 : 180 degree
                sourceBitmap = rotateImage(sourceBitmap, 180);
                break;
            case 8: // 8 : 270 Degrees
                sourceBitmap = rotateImage(sourceBitmap, 270);
                break;

            default:
                break;
        }
        return sourceBitmap;
    }

    /**
     * Scale down the image to maxWidth and maxHeight if image width or height is greater the values.
     * Maintains the image aspect ratio.
     */
    public static Bitmap scaleToSize(Bitmap image, float maxWidth, float maxHeight) {

        if (image.getHeight() > maxHeight || image.getWidth() > maxWidth) {

            // The smaller of the two ratios is used, so both sides fit while the aspect ratio is
            // kept; 2000x1000 into 500x500 uses 0.25 and gives 500x250.
            float scale = maxWidth / image.getWidth();
            float scaleHeight = maxHeight / image.getHeight();
            if (scale > scaleHeight) {
                scale = scaleHeight;
            }
            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale),
                    (int) (image.getHeight() * scale), false);
        }
        return image;
    }

    /**
     * This is to avoid running out of memory, so we first check the dimensions of the image
     * and then load it as an Bitmap obj.
     */
    public static Bitmap decodeFile(String filePath, int requiredWidth, int requiredHeight) {
        try {
            File f = new File(filePath);
            // Decode image size
            BitmapFactory.Options optio = new BitmapFactory.Options();
            int scale = 1;

            // The first pass reads only the dimensions, so no pixel memory is allocated.
            optio.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, optio);

            // Find the correct scale value (power of 2)
            int width_tmp = optio.outWidth;
            int height_tmp = optio.outHeight;

            while (true) {

                // Halving continues only while both halved sides still reach the limits, so the
                // result is never smaller than the limits; 4000x3000 with limits of 1000 gives a
                // scale of 2.
                if (requiredWidth > 0 && requiredHeight > 0
                        && width_tmp / 2 >= requiredWidth && height_tmp / 2 >= requiredHeight) {

                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
                else {
                    break;
                }
            }

            // Decode with inSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, options);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFoundException", e);
        }

        return null;
    }

    /**
     * Recycles the input bitmap, so it must not be used after this call.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix,
                true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Deletes all file that have the same name as the given image file in the same directory. This
     * includes thumbnails etc.
     *
     * @param anImageFile an existing image file
     */
    public static void deleteImageFiles(File anImageFile) {
        File folder = anImageFile.getParentFile();
        String imageFileName = anImageFile.getName();

        // A name without a dot is skipped, so nothing is deleted for it.
        if (folder.isDirectory() && imageFileName.contains(".")) {
            // Splitting happens at the first dot, so for "a.b.jpg" the prefix is "a" and the
            // postfix is ".b.jpg".
            String postfix = imageFileName.substring(imageFileName.indexOf("."));
            String fileNameNoPostfix = imageFileName.substring(0, imageFileName.indexOf("."));

            String[] fileNames = folder.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // Any file starting with the prefix and a dot and ending with the postfix is
                    // deleted, including the image itself and thumbnails such as "a.200.jpg".
                    if (fileName.startsWith(fileNameNoPostfix + ".") && fileName.endsWith(postfix)) {
                        new File(folder, fileName).delete();
                    }
                }
            }
        }
    }

    public static Bitmap getImage(int resourceId, Context context) {
        // The map is new on every call, so a lookup never hits and the resource is decoded each
        // time.
        SparseArray<Bitmap> resourceMap = new SparseArray<Bitmap>();
        Bitmap backgroundImage = resourceMap.get(resourceId);
        if (backgroundImage == null) {
            backgroundImage = BitmapFactory.decodeResource(context.getResources(), resourceId);
            resourceMap.put(resourceId, backgroundImage);
        }
        return backgroundImage;
    }

    /**
     * Fills resultSize with the decoded bounds without loading pixels; a file that cannot be read
     * leaves the outWidth and outHeight defaults.
     */
    public static void getImageSize(CGSize resultSize, String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        resultSize.set(options.outWidth, options.outHeight);
    }

    public static Bitmap getThumbImage(File image, int thumbWidth, int thumbHeight,
            boolean forceRegeneration) {
        // Thumbnails are cached per width, so each thumbnail size gets its own file.
        File thumbnailFile = getThumbFileName(image, thumbWidth);
        Bitmap thumbImage = null;
        if(!forceRegeneration){
            thumbImage = loadImageAsBitmap(thumbnailFile);
        }

        // A cached thumbnail of a different width is regenerated.
        if (thumbImage == null || thumbImage.getWidth() != thumbWidth) {
            Bitmap originalImage = loadImageAsBitmap(image);
            if (originalImage != null) {
                if (originalImage.getWidth() > originalImage.getHeight()) {
                    thumbImage = Bitmap.createScaledBitmap(originalImage, thumbWidth, thumbHeight,
                            false);
                } else {
                    Matrix matrix = new Matrix();
                    // Portrait images are rotated by -90 degrees to landscape before scaling, so
                    // every thumbnail is produced in landscape orientation.
                    matrix.preRotate(-90);
                    Bitmap bitmap = Bitmap.createBitmap(originalImage, 0, 0,
                            originalImage.getWidth(), originalImage.getHeight(), matrix, true);
                    thumbImage = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                }

                saveBitmapAsImage(thumbnailFile, thumbImage);
            }
        }
        return thumbImage;
    }

    /**
     * Loads the given image into memory and returns it as a bitmap.
     *
     * @return The bitmap of the loaded image or <code>null</code> if the given image file does not
     *         exist.
     */
    public static Bitmap loadImageAsBitmap(File image) {
        if (image.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // PNGs are decoded with alpha (ARGB_8888); other formats use RGB_565, which halves
            // memory but drops transparency.
            if (image.getName().toLowerCase(Locale.US).endsWith("png")) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            } else { // all other images use RGB_565
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            return BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        }
        return null;
    }

    /**
     * Loads the given image into memory, subsampled to be near the given size, and returns it as a
     * bitmap. See {@link #calculateInSampleSize(BitmapFactory.Options, int, int)} for details.
     *
     * @return The bitmap of the loaded image or <code>null</code> if the image could not be decoded.
     */
    public static Bitmap loadImageNearSize(File image, int width, int height) {
        return loadImageNearSize(image.getAbsolutePath(), width, height);
    }

    /**
     * Loads the given image into memory, subsampled to be near the given size, and returns it as a
     * bitmap. See {@link #calculateInSampleSize(BitmapFactory.Options, int, int)} for details.
     *
     * @return The bitmap of the loaded image or <code>null</code> if the image could not be decoded.
     */
    public static Bitmap loadImageNearSize(String imagePath, int width, int height) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width, height);
        // The bounds pass must be turned off again before the second decode, otherwise no bitmap
        // is returned.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Saves the given bitmap as JPG or PNG image to the given image file.
     *
     * @param image The image file to write the bitmap to. Must have file name extension jpg for JPG
     *            images or png for PNG images.
     * @param bitmap The bitmap to write to the given image file
     */
    public static void saveBitmapAsImage(File image, Bitmap bitmap) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(image);

            if (image.getName().toLowerCase(Locale.US).endsWith("png")) {
                // The quality value has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_IMAGE_COMPRESSION_QUALITY, out);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception", e);
        } finally {
            try {
                out.close();
            } catch (Throwable ignore) {
                Log.e(LOG_TAG, "Throwable", ignore);
            }
        }
    }

    /**
     * transparency is a Paint alpha of 0 to 255; the result is always ARGB_8888 so the alpha is
     * kept.
     */
    public static Bitmap makeTransparent(Bitmap originalBitmap, int transparency) {
        Bitmap scratchBitmap = Bitmap.createBitmap(originalBitmap.getWidth(),
                originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scratchBitmap);

        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha(transparency);
        canvas.drawBitmap(originalBitmap, 0, 0, alphaPaint);

        return scratchBitmap;
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // The input is recycled, so the caller must not reuse it.
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Creates a file name based on an original image name and the size of the thumb image it
     * represents. Uses the extension ".jpg"
     *
     * @param imageFile original image file
     * @param thumbSize the size of the thumb the file represents
     * @return a file name
     */
    private static File getThumbFileName(File imageFile, int thumbSize) {
        // Only ".jpg" names get the size inserted, so "a.jpg" with size 200 becomes "a.200.jpg";
        // other names get the size and ".jpg" appended, so "a.png" becomes "a.png.200.jpg".
        String name = imageFile.getName();
        return new File(imageFile.getParent(), name.contains(".jpg") ? name.replace(".jpg",
                "." + thumbSize + ".jpg") : name + "." + thumbSize + ".jpg");
    }
    /**
     * Convert the exif obtained TAG_ORIENTATION value to how many degrees a bitmap
     * has to be rotated.
     */
    public static float exifOrientationToDegrees(int exifOrientation) {
        // Only the three pure rotation values map to degrees; every other value, including
        // mirrored orientations, yields 0.
        float degrees = 0;

        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }

        return degrees;
    }

}
