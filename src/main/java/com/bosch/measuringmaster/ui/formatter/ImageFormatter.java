package com.bosch.measuringmaster.ui.formatter;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.Objects;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageFormatter {

  /**
   * Displays image defined by file name. Default file ending jpg is added automatically to
   * <code>fileName</code> parameter.
   *
   * @param directory absolute directory path of image file
   * @param fileName  name of the file without data type
   * @param imageView <code>ImageView</code> to display the image
   */
  public static void displayImage(File directory, String fileName, ImageView imageView, ImageLoadingListener listener) {
    // With no directory or an empty name the placeholder is shown and the raw name is stored as
    // the tag, so a later call with a real file sees a different tag and loads it.
    if (directory == null || TextUtils.isEmpty(fileName)) {
      imageView.setImageResource(R.drawable.img_empty);
      imageView.setTag(fileName);
    } else {
      // The ".jpg" extension is always appended, so fileName must not include it.
      File imageFile = new File(directory, fileName + ".jpg");
      if (!imageFile.exists()) {
        imageView.setImageResource(R.drawable.image_missing);

        imageView.setTag(fileName);
        return;
      }

      String uri = getUri(imageFile);
      // The tag holds the last URI loaded into this view; if it matches, the load is skipped, so a
      // recycled view isn't reloaded with the same image.
      if (!Objects.equals(imageView.getTag(), uri)) {
        ImageLoader.getInstance().displayImage(uri, imageView, listener);
        imageView.setTag(uri);
      }
    }
  }

  /**
   * Displays image defined by its full file path.
   *
   * @param fullFilePath full path of the image file
   * @param tag tag on the image view
   * @param imageView <code>ImageView</code> to display the image
   */
  public static void displayImage(String fullFilePath, String tag, ImageView imageView) {
    if (fullFilePath == null) {
      imageView.setImageResource(R.drawable.img_empty);
      imageView.setTag(tag);
    } else {
      File imageFile = new File(fullFilePath);
      // Unlike the null case, the tag is left as it was here.
      if (!imageFile.exists()) {
        imageView.setImageResource(R.drawable.img_empty);
        return;
      }
      String uri = getUri(imageFile);
      // No tag check, so every call starts a new load.
      ImageLoader.getInstance().displayImage(uri, imageView);
      imageView.setTag(uri);
    }
  }

  /**
   * Displays image defined by its full file path.
   *
   * @param fullFilePath full path of the image file
   * @param imageView <code>ImageView</code> to display the image
   */
  public static void displayImageFile(String fullFilePath, ImageView imageView) {
    if (fullFilePath == null) {
      imageView.setImageResource(R.drawable.img_empty);
    } else {
      File imageFile = new File(fullFilePath);
      if (!imageFile.exists()) {
        imageView.setImageResource(R.drawable.image_missing);
        return;
      }
      String uri = getUri(imageFile);
      ImageLoader.getInstance().displayImage(uri, imageView);
      imageView.setTag(uri);
    }
  }

  /**
   * Clears both the disk and memory caches, so no stale copy of a replaced file is shown from
   * memory.
   */
  public static void clearDiskCache() {
    ImageLoader.getInstance().clearDiskCache();
    ImageLoader.getInstance().clearMemoryCache();
  }

  public static String getUri(File aFile) {
    // The URI is decoded so the string matches the tags set by earlier calls.
    return Uri.decode(FileUtils.getFileURI(aFile).toString());
  }

}
