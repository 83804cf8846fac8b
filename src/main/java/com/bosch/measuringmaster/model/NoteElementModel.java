/*
 * Models one note entry made of text, an optional JPEG picture and an optional audio recording,
 * with its identifier and creation time. The setters for text, picture location and audio path
 * push the previous value onto the shared UndoManager as an UndoEntry, and that entry's execute
 * calls the same setter back with the saved values. Pictures are copied from a content Uri or a
 * file path into a freshly named file in the image folder, then decoded, rotated to match their
 * EXIF orientation and rewritten as JPEG. toJSON and fromJSON store and restore the fields as one
 * flat JSONObject.
 */
package com.bosch.measuringmaster.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteElementModel
{
    private static final String TAG = "NoteElementModel";
    
    String elementText = "";
    String noteUndoText = "";
    /**
     * Empty-path defaults give toJSON and getImageFile a File object before any folder is
     * assigned.
     */
    File imageFolder = new File("");
    String imageIdentifier = "";
    private File audioFolder = new File("");
    private String audioFilePath;
    private boolean inFocus = false;
    String identifier = JsonUtils.createIdentifier();
    public Date created;
    /**
     * Cached pixel size of the picture; reset to null whenever the picture changes and filled
     * lazily by getImageSize.
     */
    private CGSize imageSize;
    private UndoManager undoManager;

    public NoteElementModel(UndoManager undoManager)
    {
        this.created = new Date();
        this.undoManager = undoManager;
    }
    
    /**
     * Assigns the fields directly, so no undo entry is recorded for these initial values.
     */
    public NoteElementModel(String text, String imageIdentity, String audioFilePath1, UndoManager noteElementUndoManager, File imageFl)
    {
        this.created = new Date();
        this.elementText = text;
        this.imageIdentifier = imageIdentity;
        this.audioFilePath = audioFilePath1;
        this.undoManager = noteElementUndoManager;
        this.imageFolder = imageFl;
    }
    
    public void setCreated(Date date)
    {
        this.created = date;
    }
    
    public void setNoteElementUndoManager(UndoManager undoManager)
    {
        this.undoManager = undoManager;
    }

    public String getAudioFilePath()
    {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFile)
    {
        if (undoManager.isUndoRegistrationEnabled()) {
            // Records the previous path, so undoing calls this setter again with that path.
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add audio note", UndoEntry.ADD_AUDIO_NOTE, audioFilePath));
        }
        
        this.audioFilePath = audioFile;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getElementText()
    {
        return elementText;
    }

    public String getNoteUndoText()
    {
        return noteUndoText;
    }
    
    public void setNoteUndoText(String noteUndoText)
    {
        this.noteUndoText = noteUndoText;
    }
    
    public void setElementText(String elementText)
    {
        // Skipping an unchanged value keeps a no-op edit off the undo stack.
        if (this.elementText != null && this.elementText.equals(elementText)) {
            return;
        }
        
        if (this.undoManager != null && this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.registerUndoWithTarget(new UndoEntry(this, "add note text", UndoEntry.ADD_TEXT_NOTE, this.elementText));
        }
        
        this.elementText = elementText;
    }

    public String getImageIdentifier()
    {
        return imageIdentifier;
    }
    
    public Date getCreated()
    {
        return created;
    }

    public boolean isInFocus()
    {
        return inFocus;
    }

    public void setInFocus(boolean inFocus)
    {
        this.inFocus = inFocus;
    }
    
    /**
     * Copies the picture behind the Uri through the ContentResolver; a null Uri leaves the note
     * unchanged.
     */
    public void setImage(Context context, File imageFolder1, Uri imageUri)
    {
        if (imageUri == null) {
            return;
        }

        File photoDestinationFile = null;
        // The undo entry recorded here keeps the old folder and identifier; deleteImageFile then
        // clears the identifier so getImageFile invents a new one. For example, the old picture
        // a.jpg stays on disk and the copy goes to a file with a new identifier, which lets undo
        // switch back to a.jpg.
        setImageFile(imageFolder1, imageIdentifier);
        deleteImageFile(false);
        photoDestinationFile = getImageFile();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        ContentResolver resolver = context.getContentResolver();
        
        try {
            inputStream = resolver.openInputStream(imageUri);
            outputStream = new FileOutputStream(photoDestinationFile);
            
            IOUtils.copy(inputStream, outputStream);

            // On devices whose manufacturer string is exactly "motorola", the copy is kept as is,
            // without the orientation step.
            if (!Build.MANUFACTURER.equals("motorola")) {
                // Correct Image orientation
                ExifInterface ei = new ExifInterface(photoDestinationFile.getAbsolutePath());
                // A missing orientation tag yields ORIENTATION_UNDEFINED and so a rotation of 0.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                
                int rate = 0;
                
                // Only the three pure rotations map to degrees; mirrored or transposed
                // orientations fall to the default and get 0.
                switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rate = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rate = 0;
                }
                
                // Runs even for 0 degrees, so every copied picture is decoded and re-encoded as
                // JPEG at quality 80.
                rotateImage(context, photoDestinationFile, rate);
            }
        } catch (IOException ex) {
            // An open or copy failure is only logged; the note keeps its new identifier, so the
            // picture file may be absent or incomplete.
            Log.e(TAG, "IOException", ex);
        } finally {
            // closeQuietly accepts null, which covers a stream that never got opened.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Path variant: an empty or null path returns at once; after a successful copy the source file
     * is deleted, so the note takes over the picture.
     */
    public void setImage(Context context, File imageFolder1, String sourceImagePath)
    {
        if (TextUtils.isEmpty(sourceImagePath)) {
            return;
        }
        
        File photoDestinationFile = null;

        setImageFile(imageFolder1, this.imageIdentifier);
        deleteImageFile(false);
        photoDestinationFile = getImageFile();
        
        File file = new File(sourceImagePath);
        
        FileInputStream fileInputStream = null;
        FileOutputStream outputStream = null;
        
        try {
            // The identifier was just renewed, so this normally finds nothing; it clears any
            // leftover file of that name before writing.
            if (photoDestinationFile.exists()) {
                FileUtils.deleteQuietly(photoDestinationFile);
            }

            fileInputStream = new FileInputStream(file);
            outputStream = new FileOutputStream(photoDestinationFile);
            IOUtils.copy(fileInputStream, outputStream);
            
            // Delete the source image.
            BitmapUtils.deleteImageFiles(file);
            
            // Correct Image orientation
            ExifInterface ei = new ExifInterface(photoDestinationFile.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            int rate = 0;
            
            switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rate = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rate = 0;
            }
            
            rotateImage(context, photoDestinationFile, rate);
        } catch (IOException ex) {
            Log.e(TAG, "IOException ", ex);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    public void setAudioFile(File audioFolder1)
    {
        this.audioFolder = audioFolder1;
    }
    
    /**
     * Used both for new pictures and by undo; resetting imageSize makes getImageSize read the new
     * file.
     */
    public void setImageFile(File imageFolder1, String imageIdentifier)
    {
        if (this.undoManager != null && this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.registerUndoWithTarget(new UndoEntry(this, "add picture note", UndoEntry.ADD_PICTURE_NOTE, this.imageFolder, this.imageIdentifier));
        }
        
        this.imageFolder = imageFolder1;
        this.imageIdentifier = imageIdentifier;
        this.imageSize = null;
    }

    public File getImageFile()
    {
        // Side effect: an empty or null identifier gets a fresh one and the folder is created, so
        // even hasImage and getImageSize can change state and touch the file system.
        if (TextUtils.isEmpty(this.imageIdentifier)) {
            this.imageIdentifier = JsonUtils.createIdentifier();
        }
        
        if (this.imageFolder != null) {
            this.imageFolder.mkdirs();
        }
        
        return new File(this.imageFolder, this.imageIdentifier + ".jpg");
    }

    public File getImageFolder()
    {
        return imageFolder;
    }
    
    public File getAudioFile()
    {
        if (this.audioFolder != null) {
            this.audioFolder.mkdirs();
        }
        
        return this.audioFolder;
    }

    public void displayImage(ImageView imageView)
    {
        ImageFormatter.displayImage(this.imageFolder, this.imageIdentifier, imageView, null);
    }
    
    /**
     * Only forgets the identifier and the cached size; the file on disk is left in place, which is
     * what lets the undo entry point back to it.
     */
    public void deleteImageFile(boolean registerUndo)
    {
        if (registerUndo && this.undoManager != null && this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.registerUndoWithTarget(new UndoEntry(this, "add picture note", UndoEntry.ADD_PICTURE_NOTE, this.imageFolder, this.imageIdentifier));
        }
        
        this.imageIdentifier = null;
        this.imageSize = null;
    }

    public void deleteAudioFile()
    {
        // Undo is recorded only when there was an audio path to restore; the path is cleared in
        // every case.
        if (this.audioFolder != null && !TextUtils.isEmpty(this.audioFilePath)) {
            if (this.undoManager != null && this.undoManager.isUndoRegistrationEnabled()) {
                this.undoManager.registerUndoWithTarget(new UndoEntry(this, "add audio note", UndoEntry.ADD_AUDIO_NOTE, this.audioFilePath));
            }
        }
        
        this.audioFilePath = null;
    }
    
    public CGSize getImageSize()
    {
        if (hasImage() && this.imageSize == null) {
            // inJustDecodeBounds reads only the header dimensions without allocating pixels; if
            // decoding fails, outWidth stays non-positive, imageSize stays null and the next call
            // tries again.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getImageFile().getAbsolutePath(), options);
            
            if (options.outWidth > 0) {
                this.imageSize = new CGSize(options.outWidth, options.outHeight);
            }
        }
        
        return this.imageSize;
    }
    
    public boolean hasImage()
    {
        // After deleteImageFile this generates a new identifier whose file does not exist yet, so
        // it returns false.
        return this.getImageFile().exists();
    }
    
    // to JSON
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("identifier", this.identifier);
            jsonObject.put("elementText", this.elementText);
            // org.json drops a key whose value is null, so a cleared image identifier or audio
            // path is simply absent, and fromJSON reads it back as an empty string.
            jsonObject.put("imageIdentifier", this.imageIdentifier);
            
            if (this.imageFolder != null && this.imageFolder.getPath() != null) {
                jsonObject.put("imageFolder", this.imageFolder.getPath());
            }

            jsonObject.put("audioFilePath", this.audioFilePath);
            jsonObject.put("audioFolder", this.audioFolder.getPath());
            jsonObject.put("created", JsonUtils.dateToRfc3339(this.created));
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException ", ex);
        }
        
        return jsonObject;
    }
    
    public static NoteElementModel fromJSON(JSONObject jsonObject, UndoManager noteElementUndoManager) 
    {
        NoteElementModel model = new NoteElementModel(noteElementUndoManager);
        
        // Missing keys come back from optString as empty strings; only the identifier gets a
        // freshly generated fallback, and missing folders become File("").
        model.identifier = jsonObject.optString("identifier", JsonUtils.createIdentifier());
        model.elementText = jsonObject.optString("elementText");
        model.imageIdentifier = jsonObject.optString("imageIdentifier");
        model.imageFolder = new File(jsonObject.optString("imageFolder"));
        model.audioFilePath = jsonObject.optString("audioFilePath");
        model.audioFolder = new File(jsonObject.optString("audioFolder"));
        model.created = JsonUtils.dateFromRfc3339(jsonObject.optString("created"));
        
        // An absent or unparsable date falls back to the time of loading.
        if (model.created ==  null)
            model.created = new Date();
        
        return model;
    }
    
    public void rotateImage(Context context, File file, int nrDegrees) {
        Bitmap srcBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // A file that cannot be decoded leaves the image untouched.
        if (srcBmp == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // Rotating by 90 or 270 swaps width and height in the bitmap createBitmap returns, so a
        // 4000x3000 photo becomes 3000x4000.
        matrix.postRotate(nrDegrees);
        
        Bitmap dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
        
        if (dstBmp != null) {
            // Overwrites the same file the bitmap was read from.
            saveBitmap(dstBmp, file);
        }
    }
    
    private static void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            // Each failure, including running out of memory, is caught and has no further effect,
            // so the caller gets no signal; the stream is still closed in finally.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (FileNotFoundException e1) {
            
        } catch (OutOfMemoryError e){
            
        }catch (Exception e2) {
            
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                
            }
        }
    }
    
    /**
     * Snapshot of the previous state before one setter call: data holds the old text for text
     * edits, the old folder and identifier for pictures, and the old path for audio.
     */
    private class UndoEntry implements UndoManager.IUndoEntry
    {
        private static final int ADD_TEXT_NOTE = 1;
        private static final int ADD_PICTURE_NOTE = 2;
        private static final int ADD_AUDIO_NOTE = 3;
        private final NoteElementModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;
        
        public UndoEntry(NoteElementModel target, String actionName, int action, Object ...data)
        {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }
        
        @Override
        public void execute()
        {
            // Undoing goes through the normal setters, so each of them may register a new entry
            // for the value it replaces, depending on the manager's registration state; an unknown
            // action code does nothing.
            switch (action) {
            case ADD_TEXT_NOTE:
                this.target.setElementText((String) data[0]);
                break;
            case ADD_PICTURE_NOTE:
                this.target.setImageFile((File)data[0], (String)data[1]);
                break;
            case ADD_AUDIO_NOTE:
                this.target.setAudioFilePath((String) data[0]);
                break;
            }
        }
        
        @Override
        public String getActionName()
        {
            return actionName;
        }
    }
}
