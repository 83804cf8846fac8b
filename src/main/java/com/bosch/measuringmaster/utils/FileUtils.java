/*
 * Static helpers for the app's file storage: creating its folders under external storage, copying
 * a gallery image into them, reading and writing text and JSON files, building shareable URIs and
 * resolving localized HTML asset paths. The gallery pickers ask the content resolver for the
 * image's file path and copy that file into an app folder. One picker falls back to decoding the
 * image stream when no cursor is available. The folder getters create what they return as a side
 * effect, and the no-argument ones also drop a no-media marker file inside. The only shared state
 * is the log tag.
 */
package com.bosch.measuringmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AppLanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

  /**
   * Log tag used by the help-file and gallery methods; most other methods log under the literal
   * "FileUtils" instead.
   */
  public static String TAG = FileUtils.class.getName();

  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private FileUtils() {
  }
  
  /**
   * Deletes depth-first, so each subfolder is emptied before its own delete call, because
   * File.delete fails on a non-empty directory. A plain file passed as the argument is left
   * untouched.
   */
  public static void deleteFolder (File folder) {
    if (folder.isDirectory()) {
      String[] children = folder.list();
      for (int i=0; i<children.length; i++) {
        File child = new File(folder, children[i]);
        if (child.isDirectory()) {
          deleteFolder(child);
        } else {
          child.delete();
        }
      }
      folder.delete();
    }
  }
  
  public static File getDirectory (String name) {
    // Resolves the name under getRootDataDir(), which also ensures the root folder and its
    // no-media marker exist; the result of mkdirs is not checked.
    File result = new File (getRootDataDir().getAbsolutePath(), name);
    if (!result.exists()) {
      result.mkdirs();
    }
    
    return result;
  }

  /* Checks if external storage is available for read and write */
  public static boolean isExternalStorageWritable() {

    String state = Environment.getExternalStorageState();
    // Only a read-write mount counts; a read-only mount returns false.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  
  /**
   * Uses the app-specific external files folder when storage is mounted, otherwise internal
   * storage, and returns its "FloorPlan" subfolder, created if missing.
   */
  public static File getDataDir(Context ctx) {
    File parentDir = null;
    if (isExternalStorageWritable())
      parentDir = ctx.getExternalFilesDir(null);
    else
      parentDir = ctx.getFilesDir();
    
    File result = new File(parentDir, "FloorPlan");
    if (!result.exists()) {
      result.mkdirs();
    }

    return result;
  }

  /**
   * This directory belongs to project
   */
  public static File getRootDataDir(String projectId) {
    File externalDir = Environment.getExternalStorageDirectory();
    // Only builds the path directly under the external storage root; nothing is created.
    return new File(externalDir, projectId);
  }
  
  /**
   * This directory belongs to project
   */
  public static File getProjectDir (String dataDirName) {
    // For dataDirName "X" this returns <external storage>/X/projects; no folder is created.
    File externalDir = Environment.getExternalStorageDirectory();
    externalDir = new File(externalDir, dataDirName);
    return new File(externalDir.getAbsolutePath(), "projects");
  }
  
  /**
   * Same body as getRootDataDir(), so both resolve to the same folder.
   */
  public static File getDataDir() {
    File externalDir = Environment.getExternalStorageDirectory();

    File result = new File(externalDir, "Bosch MeasureOn");

    if (!result.exists()) {
      result.mkdirs();
    }

    try {
      // The marker is created only on the first call; an IOException is logged and the folder is
      // still returned.
      File noMedia = new File(result.getAbsolutePath() + File.separatorChar + ConstantsUtils.NO_MEDIA_FILE_NAME);
      if (!noMedia.exists())
        noMedia.createNewFile();
    } catch (IOException e) {
      Log.e("FileUtils", "IOException", e);
    }

    return result;
  }

  public static File getRootDataDir() {
    File externalDir = Environment.getExternalStorageDirectory();

    File result = new File(externalDir, "Bosch MeasureOn");

    if (!result.exists()) {
      result.mkdirs();
    }
    
    try {
      File noMedia = new File(result.getAbsolutePath() + File.separatorChar + ConstantsUtils.NO_MEDIA_FILE_NAME);
      if (!noMedia.exists())
        noMedia.createNewFile();
    } catch (IOException e) {
      Log.e("FileUtils", "IOException", e);
    }

    return result;
  }

  /**
   * The URL's last path segment becomes the temp-file prefix, and createTempFile appends random
   * digits plus ".tmp" because the suffix is null. A URL ending in /plan.png gives a name like
   * plan.png123.tmp in the cache folder. Returns null if creation throws IOException.
   */
  public static File getTempFile(Context ctx, String url) {
    File result = null;
    try {
      String fileName = Uri.parse(url).getLastPathSegment();
      result = File.createTempFile(fileName, null, ctx.getCacheDir());
    } catch (IOException e) {
      Log.e("FileUtils", "IOException", e);
    }

    return result;
  }

  /* Checks if external storage is available to at least read */
  public static boolean isExternalStorageAccessible() {
    boolean result = false;

    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED sets result; the read-only branch leaves it false, so the method returns
    // true solely for a read-write mount.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      result = true;

    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
    }

    return result;
  }

  /**
   * Returns null when the intent or its URI is missing, the query yields no cursor or path, or the
   * source file does not exist. When the copy throws, the error is logged and the destination File
   * is still returned.
   */
  public static File chooseImageFileFromGallery(Context ctx, Intent data, String dest) {
    File result = null;

    Uri selectedImageUri = null;
    try {
      selectedImageUri = data.getData();
    } catch (NullPointerException e) {
      Log.e(TAG, "NullPointerException in getting data");
      Log.e(TAG, e.getMessage());
    }

    // Asks the media store for the image's file-system path so the file can be copied directly.
    String[] projection = { MediaStore.Images.Media.DATA };

    if (selectedImageUri != null) {
      Cursor cursor = ctx.getContentResolver().query(selectedImageUri, projection, null, null, null);
      if (cursor != null) {
        // An empty cursor or a missing data column leaves the path null.
        String picturePath = null;
        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst() && columnIndex >= 0) {
          picturePath = cursor.getString(columnIndex);
        }

        cursor.close();

        if (picturePath != null) {
          File srcFile = new File(picturePath);
          if (srcFile.exists()) {
            File parent = getRootDataDir();
            if (!parent.exists()) {
              parent.mkdir();
            }

            result = new File(parent, dest);
            BitmapUtils.deleteImageFiles(result);
            
            try {
              copyFile(srcFile, result);
            } catch (IOException e) {
              Log.e("FileUtils", "IOException", e);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * A missing source returns without touching dst. FileOutputStream creates or truncates dst, then
   * transferFrom copies inChannel.size() bytes starting at position 0.
   */
  public static void copyFile(File src, File dst) throws IOException {
    if (!src.exists()) {
      return;
    }

    FileChannel inChannel = new FileInputStream(src).getChannel();
    FileChannel outChannel = new FileOutputStream(dst).getChannel();
    if (outChannel != null && inChannel != null) {
      outChannel.transferFrom(inChannel, 0, inChannel.size());
    }

    if (inChannel != null) {
      inChannel.close();
    }

    if (outChannel != null) {
      outChannel.close();
    }
  }

  public static FileFilter getDirFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname != null && pathname.isDirectory(); 
      }
    };
  }

  /**
   * The suffix check is case-sensitive: "plan.json" passes, "plan.JSON" does not.
   */
  public static FilenameFilter getJsonFilenameFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return (filename != null && filename.endsWith(".json"));
      }
    };
  }

  /**
   * A null or missing file gives null. Read errors are logged and also give null; only a failure
   * while closing the stream propagates as IOException.
   */
  public static String getStringFromFile(File file) throws IOException {
    String result = null;
    FileInputStream stream = null;
    if (file != null && file.exists()) {
      try {
        stream = new FileInputStream(file);
        result = getStringFromStream(stream);
      } catch (FileNotFoundException e) {
        Log.e("FileUtils", "FileNotFoundException", e);
      } catch (IOException e) {
        Log.e("FileUtils", "IOException", e);
      } finally {
        if (stream != null) {
          stream.close();
        }
      }
    }

    return result;
  }

  /**
   * readLine drops line terminators, so "a\nb" becomes "ab". Decoding uses the platform default
   * charset. Closing the reader also closes the caller's stream.
   */
  public static String getStringFromStream(InputStream inputStream) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = r.readLine()) != null) {
      sb.append(line);
    }
    r.close();
    return sb.toString();
  }

  /**
   * A missing or empty file, an I/O error or invalid JSON all give null.
   */
  public static JSONObject jsonObjectFromFile(File file) {
    JSONObject json = null;
    try {
      String jsonString = getStringFromFile(file);
      if (jsonString != null && jsonString.length() > 0)
        json = new JSONObject(jsonString);
    } catch (IOException e) {
      Log.e("FileUtils", "FileNotFoundException", e);
    } catch (JSONException e) {
      Log.e("FileUtils", "JSONException", e);
    }

    return json;
  }

  public static boolean jsonToFile(JSONObject json, File file) {
    // Short-circuits on null so the file and its backup are left untouched.
    return (json != null) && jsonToFile(json.toString(), file);
  }

  public static boolean jsonToFile(String jsonString, File file) {
    FileOutputStream outputStream = null;
    OutputStreamWriter writer = null;
    boolean result = false;

    // Before rewriting, the existing file is renamed to "<name>.bak" after any older backup is
    // deleted, so exactly one previous version is kept. A file that does not exist yet gets no
    // backup.
    if (file != null && file.exists()) {
      File bak = new File (file.getAbsolutePath() + ".bak");
      if (bak.exists()) {
        bak.delete();
      }
      
      file.renameTo(bak);
    }
    
    if (file != null) {
      try {
        outputStream = new FileOutputStream(file);
        writer = new OutputStreamWriter(outputStream);
        writer.write(jsonString);
        // Success is recorded once write returns, before the writer is flushed and closed; errors
        // while closing are only logged and do not change the result.
        result = true;
      } catch (FileNotFoundException e) {
        Log.e("FileUtils", "FileNotFoundException", e);
      } catch (IOException e) {
        Log.e("FileUtils", "IOException", e);
      }
    }

    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        Log.e("FileUtils", "IOException", e);
      }
    }

    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        Log.e("FileUtils", "IOException", e);
      }
    }

    return result;
  }

  /**
   * Same as chooseImageFileFromGallery but copies into getDataDir(). When the intent is null or
   * the query returns no cursor, it decodes the URI's stream into a Bitmap and saves that instead.
   */
  public static File chooseImageFromGallery(Context ctx, Intent data, String dest) {
    File result = null;

    String[] projection = { MediaStore.Images.Media.DATA };
    Uri selectedImage = null;
    Cursor cursor = null;
    try {
      selectedImage = data.getData();
      if (selectedImage != null)
        cursor = ctx.getContentResolver().query(selectedImage, projection, null, null, null);
    } catch (NullPointerException e) {
      // no intent data, fall back to decoding the stream below
    }

    if (cursor != null) {
      String picturePath = null;
      int columnIndex = cursor.getColumnIndex(projection[0]);
      if (cursor.moveToFirst() && columnIndex >= 0) {
        picturePath = cursor.getString(columnIndex);
      }

      cursor.close();
      if (picturePath != null) {
        File srcFile = new File(picturePath);
        if (srcFile.exists()) {
          File parent = getDataDir();
          if (!parent.exists()) {
            parent.mkdir();
          }

          result = new File(parent, dest);
          BitmapUtils.deleteImageFiles(result);

          // A failed copy is ignored and the destination File is still returned.
          try {
            copyFile(srcFile, result);
          } catch (IOException e) {
          }
        }
      }

    } else {
      try {
        InputStream is = null;
        // With no URI the stream stays null, decodeStream returns null and the method returns
        // null.
        if (selectedImage != null)
          is = ctx.getContentResolver().openInputStream(selectedImage);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        if (bmp != null) {
          File parent = getDataDir();
          if (!parent.exists()) {
            parent.mkdir();
          }

          result = new File(parent, dest);
          BitmapUtils.saveBitmapAsImage(result, bmp);
        }
      } catch (FileNotFoundException e) {
        // Thrown when the resolver cannot open the URI; the method then returns null.
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * Returns true only when the path is non-null, the file exists and File.delete succeeds.
   */
  public static boolean deleteFile(String filePath) {
    boolean result = false;

    if (filePath != null && !filePath.equalsIgnoreCase(null)) {
      File file = new File(filePath);
      if (file.exists()) {
        result = file.delete();
      }
    }

    return result;
  }

  public static Uri getFileURI(File file) {
    Uri fileUri;

    if (Build.VERSION.SDK_INT >= 24) {
      fileUri = FileProvider.getUriForFile(MeasuringMasterApp.getMMAppContext(),
          "com.bosch.boschmeasureon.provider",
          file);
    } else {
      fileUri = Uri.fromFile(file);
    }

    return fileUri;
  }

  /**
   * Locale.GERMANY with prefix "help" yields "de/PTDE/de_de/help.html"; a null locale falls back
   * to the "en" folder.
   */
  public static String getFilename(Locale locale, String prefix) {

    String filename = null;


    if (locale != null)
      filename = String.format("de/PTDE/%s/%s.html", locale.toString().toLowerCase(Locale.US), prefix);
    else
      filename = String.format("de/PTDE/en/%s.html", prefix);

    return filename;
  }

  public static String getFAQFilename(Locale locale) {

    String locStr = null;

    if (locale != null) {
      // Identity comparison: only the exact Locale instances held by those two AppLanguage values
      // keep the full locale string, and an equal Locale built elsewhere takes the language-only
      // branch. Locale.GERMANY, for example, gives "de/FAQ-Bosch_MeasureOn.html".
      if (locale == AppLanguage.SIMPLIFIED_CHINESE.getLocale() || locale == AppLanguage.TRADITIONAL_CHINESE.getLocale()) {
        locStr = locale.toString().toLowerCase(Locale.US);
      } else {
        locStr = locale.getLanguage().toString().toLowerCase(Locale.US);
      }

    }
    return String.format("%s/FAQ-Bosch_MeasureOn.html", (locStr != null ? locStr : "en"));
  }

  /**
   * It reads FAQ file.
   *
   * @return the file content, empty if it could not be read
   */
  public static String readFAQFile(String fileName, Activity activity) {

    StringBuilder returnString = new StringBuilder();
    InputStream fIn = null;
    InputStreamReader isr = null;
    BufferedReader input = null;
    try {
      AssetManager assetManager = activity.getAssets();
      fIn = assetManager.open(fileName);
      isr = new InputStreamReader(fIn, "UTF-8");
      input = new BufferedReader(isr);
      String line = "";
      while ((line = input.readLine()) != null) {
        returnString.append(line);
      }
      input.close();
    } catch (IOException e) {
      Log.e(TAG, "IOException ", e);
    }
    return returnString.toString();
  }
}
