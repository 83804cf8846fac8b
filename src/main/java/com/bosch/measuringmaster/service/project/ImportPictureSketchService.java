/*
 * Turns a picture file into the background image of a new sketch. It decodes the picture
 * downsampled to about the display's longer side, rotates it, scales it to the display size and
 * saves it as plan.jpeg in the app's root data directory. onHandleIntent calls readBitmap,
 * scaleImage and saveBitmap in that order and checks each result. Outcomes go out as plain
 * broadcasts: SKETCH_CREATE_OK with the source path and an orientation flag, or
 * SKETCH_CREATE_ERROR with the path involved.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;

import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportPictureSketchService extends IntentService
{

	private static final String TAG = "ImportPictureSketchService";

	public ImportPictureSketchService()
	{
		super("ImportPictureSketchService");
	}

	private void broadcastIntent(String action, String imagePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		// PICTURE_PATH is added only when a path is given, so receivers must allow it to be
		// missing.
		if (imagePath != null)
		{
			broadcastIntent.putExtra("PICTURE_PATH", imagePath);
		}
		sendBroadcast(broadcastIntent);
	}

	private void broadcastIntentWithOrientation(String action, String imagePath, boolean orientationVer)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		if (imagePath != null)
		{
			broadcastIntent.putExtra("PICTURE_PATH", imagePath);
		}
		// ORIENTATION_FLAG is always set; for this service it is true when the saved image is
		// wider than tall.
		broadcastIntent.putExtra("ORIENTATION_FLAG", orientationVer);
		sendBroadcast(broadcastIntent);
	}

	@Override protected void onHandleIntent(Intent bkgIntent)
	{
		String sketchPath = bkgIntent.getStringExtra("PICTURE_PATH");

		// The PICTURE_PATH extra must be set, because new File(null) throws a
		// NullPointerException.
		File sketchBackground = new File(sketchPath);
		if (!sketchBackground.exists())
		{
			Log.e(TAG, "Can't find selected picture: " + sketchBackground.getAbsolutePath());
			broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
			return;
		}

		File sketchesPath = FileUtils.getRootDataDir();
		if (!sketchesPath.exists())
		{
			// Processing continues after this error broadcast, and the save below reports its own
			// error, so receivers may see more than one.
			if (!sketchesPath.mkdirs())
			{
				Log.e(TAG, "Can't create sketches directory: " + sketchesPath.getAbsolutePath());
				broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
			}
		}

		//get the original picture size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only the outWidth and outHeight fields and
		// allocates no pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(sketchBackground.getAbsolutePath(), options);

		Point displaySize = new Point();
		DeviceUtils.getDisplaySize(this, displaySize);
		// The longer display side bounds both dimensions, so a 1080x2340 display gives 2340x2340
		// and the decode fits either orientation.
		int thumbSize = displaySize.y > displaySize.x ? displaySize.y : displaySize.x;

		try
		{
			Bitmap background = readBitmap(sketchBackground, thumbSize, thumbSize);
			if (background == null)
			{
				broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
				return;
			}
			// Despite their names these hold the display width and height in pixels, passed on as
			// the target size.
			float scaleFactorX = displaySize.x;
			float scaleFactorY = displaySize.y;
			//rotate and scale to the display size
			Bitmap backgroundScaled = scaleImage(background, sketchBackground, scaleFactorX, scaleFactorY);

			if (backgroundScaled != null)
			{
				File bkgFile = new File(sketchesPath, "plan.jpeg");
				saveBitmap(backgroundScaled, bkgFile);

				// The file's existence is the final check, since saveBitmap only broadcasts its
				// errors and returns nothing.
				if (!bkgFile.exists())
				{
					broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
					return;
				}

				broadcastIntentWithOrientation("SKETCH_CREATE_OK", sketchPath,
						backgroundScaled.getWidth() > backgroundScaled.getHeight());
			}
			else
			{
				broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
			}

		}
		catch (OutOfMemoryError thr)
		{
			broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
		}
		catch (Exception e)
		{
			broadcastIntent("SKETCH_CREATE_ERROR", sketchPath);
		}
	}

	private Bitmap readBitmap(File sketchBackground, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options bitmapEncodingOptions = new BitmapFactory.Options();
		bitmapEncodingOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(sketchBackground.getAbsolutePath(), bitmapEncodingOptions);

		// A sample size of 4 decodes a 4000x3000 image at 1000x750, which keeps memory use near
		// the requested bounds.
		bitmapEncodingOptions.inSampleSize = BitmapUtils
				.calculateInSampleSize(bitmapEncodingOptions, maxWidth, maxHeight);
		bitmapEncodingOptions.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(sketchBackground.getAbsolutePath(), bitmapEncodingOptions);
		if (bitmap == null)
			return null;
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	private Bitmap scaleImage(Bitmap bitmap, File sketchBackground, float scaleFactorX, float scaleFactorY)
	{
		int rotation = 0;
		try
		{
			File imageFile = new File(sketchBackground.getAbsolutePath());
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			// If the EXIF data can't be read, the exception is ignored and rotation stays 0.
			int orientation = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
					rotation = 0;
			}

		}
		catch (Exception ignored)
		{
		}

		Matrix matrix = new Matrix();
		// A landscape bitmap always gets 90 degrees, whatever its EXIF value, so a 4000x3000 image
		// becomes 3000x4000; portrait bitmaps keep the EXIF rotation.
		if (bitmap.getWidth() > bitmap.getHeight())
		{
			rotation = 90;
		}
		matrix.postRotate(rotation);

		Bitmap rotatedScaledBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return BitmapUtils.scaleToSize(rotatedScaledBitmap, scaleFactorX, scaleFactorY);
	}

	private void saveBitmap(Bitmap bitmap, File bkgFile)
	{
		FileOutputStream bkgOutputStream = null;
		try
		{
			bkgOutputStream = new FileOutputStream(bkgFile);
			// JPEG quality 70 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bkgOutputStream);
		}
		catch (FileNotFoundException e)
		{
			broadcastIntent("SKETCH_CREATE_ERROR", bkgFile.toString());
		}
		catch (OutOfMemoryError e)
		{
			broadcastIntent("SKETCH_CREATE_ERROR", bkgFile.toString());
		}
		catch (Exception e)
		{
			broadcastIntent("SKETCH_CREATE_ERROR", bkgFile.toString());
		}
		finally
		{
			// Closing in finally releases the file handle on every path, including the failed ones
			// above.
			if (bkgOutputStream != null)
			{
				try
				{
					bkgOutputStream.close();
				}
				catch (IOException e)
				{
					// the caller checks that the file was saved
				}
			}
		}
	}
}
