/*
 * Holds one crosshair marker on a picture: its position, optional text, an image file in an images
 * folder, and an optional thermo measurement. It also supports undo and round-trips through JSON.
 * Changes to position and measurement push an UndoEntry onto the shared UndoManager before the
 * value changes, and replaying that entry calls the same setter with the old value. The image is
 * named by a random identifier that the first getImageFile call creates. That file is deleted on
 * finalization when the delete flag is set.
 */
package com.bosch.measuringmaster.model.crosshair;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossHairModel
    implements UndoManager.UndoManagerWillCloseUndoGroupNotification,
    UndoManager.UndoManagerUndoStackChangedNotification
{

    /**
     * Only stored and returned here; it is neither written to nor read from JSON.
     */
    private Date _measurementDate;
    private Date creationDate;
    UndoManager  undoManager;

    /**
     * Stamp passed to the undo manager each time an undo group closes; it starts null, so the
     * first registered entry carries null.
     */
    private Date undoDate;

    /**
     * Name of the image file inside imagesFolder; null or empty means no image yet, and
     * getImageFile fills it with a new identifier on demand.
     */
    private String imageIdentifier;
    private String identifier;
    /**
     * Kept apart from the image file and handed to ImageFormatter together with imageIdentifier
     * when displaying.
     */
    private String pathToGISPicture;

    private String text;
    public CGPoint position;

    private ThermoMeasurement mThermoMeasurement;

    private CrossHairType noteType;
    private File imagesFolder;

    /**
     * When true, finalization removes the image file from disk.
     */
    private boolean deleteFlag;

    public CrossHairModel(CGPoint position, CrossHairType noteType, File imagesFolder,
                          UndoManager undoManager)
    {
        this.position = new CGPoint(position);
        this.undoManager = undoManager;
        this.noteType = noteType;
        this.imagesFolder = imagesFolder;

        identifier = JsonUtils.createIdentifier();
    }

    /**
     * Used by fromJSON; noteType and imagesFolder stay null here, so setText changes nothing and
     * the images folder must be set before any image file call.
     */
    public CrossHairModel(UndoManager undoManager)
    {
        identifier = JsonUtils.createIdentifier();
        position = new CGPoint();
        this.undoManager = undoManager;
    }

    public void setPathToGISPicture(String pathToGISPicture)
    {
        this.pathToGISPicture = pathToGISPicture;
    }

    public String getPathToGISPicture()
    {
        return this.pathToGISPicture;
    }

    public void displayImage(ImageView imageView)
    {
        ImageFormatter.displayImage(getPathToGISPicture(), imageIdentifier, imageView);
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public File getImagesFolder()
    {
        return imagesFolder;
    }

    public CrossHairType getNoteType()
    {
        return noteType;
    }

    public CGPoint getPosition()
    {
        return position;
    }

    public String getText()
    {
        return text;
    }

    /**
     * True when point lies within a circle of radius precision around the crosshair, compared on
     * squared distances to avoid a square root; for position (0,0), point (3,4) and precision 5,
     * 9+16=25 is not above 25, so it hits.
     */
    public boolean hitTest(CGPoint point, float precision)
    {
        float dx = position.x - point.x;
        float dy = position.y - point.y;
        return dx * dx + dy * dy <= precision * precision;
    }

    public void setDeleteFlag(boolean deleteFlag)
    {
        this.deleteFlag = deleteFlag;
    }

    /**
     * Moves an existing file from imagesFolder into this crosshair's own image slot: the old image
     * is deleted, getImageFile creates a fresh identifier, the source bytes are copied to that
     * name and the source files are then deleted. A null or empty name, or a name with no file in
     * the folder, leaves the current image untouched.
     */
    public void setImage(String imageFileName)
    {
        if (TextUtils.isEmpty(imageFileName))
        {
            return;
        }

        if (!new File(imagesFolder, imageFileName).exists())
        {
            return;
        }

        // This clears imageIdentifier, which makes the following getImageFile pick a new random
        // name, so the copy does not go to the name just removed.
        deleteImageFile();

        File destFile = getImageFile();
        File sourceFile = new File(imagesFolder, imageFileName);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            if (destFile.exists())
            {
                FileUtils.deleteQuietly(destFile);
            }
            if (!sourceFile.exists())
            {
                // If the source is missing, there is nothing to copy.
                return;
            }

            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);
            IOUtils.copy(inputStream, outputStream);
            // Reached only after the copy finished without an IOException, so a failed copy leaves
            // the source in place.
            BitmapUtils.deleteImageFiles(sourceFile);

        }
        catch (IOException e)
        {
            android.util.Log.e("CrossHairModel ", "IOException ", e);
        }
        finally
        {
            try
            {
                inputStream.close();
                outputStream.close();

                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
            catch (NullPointerException e)
            {
                android.util.Log.e("CrossHairModel ", "NullPointerException ", e);
            }
            catch (Exception e1)
            {
                android.util.Log.e("CrossHairModel ", "Exception ", e1);
            }
        }
    }

    public void setImagesFolder(File imagesFolder)
    {
        this.imagesFolder = imagesFolder;
    }

    public void setPosition(CGPoint position)
    {
        setPosition(position.x, position.y);
    }

    /**
     * Returns early on an unchanged position so no empty undo step is recorded; otherwise the old
     * value is captured for the entry before position.set changes the point in place.
     */
    public void setPosition(float x, float y)
    {
        if (position.x == x && position.y == y)
        {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled())
        {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move crosshair position",
                                                                  UndoEntry.setPosition,
                                                                  position.copy()));
        }
        position.set(x, y);
    }

    /**
     * Only Text crosshairs accept text; for other types, including a model read by fromJSON whose
     * type stays null, the call does nothing. No undo entry is registered for text changes.
     */
    public void setText(String newText)
    {
        if (!TextUtils.equals(text, newText) && noteType == CrossHairType.Text)
        {
            text = newText;
        }
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    /**
     * Called only from finalize.
     */
    private void close()
    {
        if (deleteFlag)
        {
            deleteImageFile();
        }
    }

    private void deleteImageFile()
    {
        if (imagesFolder != null && !TextUtils.isEmpty(imageIdentifier))
        {
            BitmapUtils.deleteImageFiles(getImageFile());
        }
        imageIdentifier = null;
    }

    public String getImageIdentifier()
    {
        return imageIdentifier;
    }

    /**
     * Has a side effect: the first call on a crosshair without identifier assigns a new upper-case
     * random UUID, so even a caller that only reads fixes the image name. With imagesFolder null
     * the File is resolved from the identifier alone.
     */
    public File getImageFile()
    {
        if (TextUtils.isEmpty(this.imageIdentifier))
        {
            this.imageIdentifier = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        return new File(imagesFolder, getImageIdentifier());
    }

    /**
     * Runs when the garbage collector reclaims the object, at no fixed time, so the image of a
     * flagged crosshair disappears only then.
     */
    @Override
    protected void finalize() throws Throwable
    {
        {
            close();
            super.finalize();
        }
    }


    /**
     * Records one reversible change: action selects which setter of target to call and data holds
     * the value to restore.
     */
    private class UndoEntry
        implements UndoManager.IUndoEntry
    {

        public static final int setPosition = 1;
        public static final int setMeasurement = 2;
        public static final int setUndoDate = 3;

        private final String actionName;
        private final Object[] data;
        private final int action;
        private final CrossHairModel target;

        public UndoEntry(CrossHairModel target, String actionName, int action, Object... data)
        {
            this.action = action;
            this.actionName = actionName;
            this.target = target;

            this.data = data;
        }

        @Override
        public void execute()
        {
            switch (action)
            {
                case setPosition:
                    // Replaying goes through the public setter, so its equality check and undo
                    // registration apply again.
                    target.setPosition((CGPoint)data[0]);
                    break;
                case setMeasurement:
                    target.setThermoMeasurement((ThermoMeasurement)data[0]);
                    break;
            }
        }

        @Override
        public String getActionName()
        {
            return actionName;
        }
    }

    /**
     * Creates and subscribes a manager only when none exists; a manager passed to a constructor is
     * used as is and this model is not registered with it here.
     */
    public UndoManager getUndoManager()
    {
        if (undoManager == null)
        {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);

            undoManager.registerUndoStackChangedNotification(this);
        }

        return undoManager;
    }

    public ThermoMeasurement getThermoMeasurement()
    {
        return mThermoMeasurement;
    }

    /**
     * Compares by reference, so setting the same object again records nothing; the entry keeps the
     * previous measurement, which may be null.
     */
    public void setThermoMeasurement(ThermoMeasurement thermoMeasurement)
    {
        if (mThermoMeasurement == thermoMeasurement)
        {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled())
        {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set thermo measurement",
                                                                  UndoEntry.setMeasurement,
                                                                  mThermoMeasurement));
        }

        mThermoMeasurement = thermoMeasurement;
    }

    public Date getMeasurementDate()
    {
        return _measurementDate;
    }

    public void setMeasurementDate(Date measurementDate)
    {
        _measurementDate = measurementDate;
    }

    /**
     * Keys such as position.x are plain dotted keys, not nested objects. The measurement is
     * written only when present. A JSONException is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("identifier", this.identifier);
            // The coordinates are written as doubles, and fromJSON reads them back with optDouble,
            // so fractional parts are kept.
            result.put("position.x", (double)this.position.x);
            result.put("position.y", (double)this.position.y);

            result.put("creationDate", JsonUtils.dateToRfc3339(this.creationDate));
            result.put("imagesFolder", this.imagesFolder);
            result.put("pathToGISPicture", getPathToGISPicture());

            if (this.mThermoMeasurement != null)
            {
                result.put("thermoMeasurement", this.mThermoMeasurement.toJSON());
            }

            result.put("imageIdentifier", this.imageIdentifier);
        }
        catch (JSONException e)
        {
            android.util.Log.e("CrossHairModel ", "JSONException ", e);
        }
        return result;
    }

    /**
     * Rebuilds a crosshair from toJSON output. identifier is required: if it is missing, getString
     * throws and the method logs and returns null. Missing coordinates become 0. noteType and
     * imagesFolder are not read back.
     */
    public static CrossHairModel fromJSON(JSONObject crossHairEntry, UndoManager undoManager,
                                          int i)
    {
        if ((crossHairEntry == null))
        {
            return null;
        }

        try
        {
            CrossHairModel crossHair = new CrossHairModel(undoManager);
            crossHair.identifier = crossHairEntry.getString("identifier");
            crossHair.position.x = (float)crossHairEntry.optDouble("position.x", 0);
            crossHair.position.y = (float)crossHairEntry.optDouble("position.y", 0);

            crossHair.creationDate = JsonUtils.dateFromRfc3339(crossHairEntry.optString("creationDate"));
            JSONObject measurementEntry = crossHairEntry.optJSONObject("thermoMeasurement");
            if (measurementEntry != null)
            {
                crossHair.mThermoMeasurement = ThermoMeasurement.fromJSON(measurementEntry);
            }
            // The null default keeps the path null when absent, whereas imageIdentifier below
            // becomes an empty string, which getImageFile treats as no image.
            crossHair.pathToGISPicture = crossHairEntry.optString("pathToGISPicture", null);
            crossHair.imageIdentifier = crossHairEntry.optString("imageIdentifier");

            return crossHair;
        }
        catch (JSONException e)
        {
            android.util.Log.e("CrossHairModel ", "JSONException ", e);
        }
        return null;
    }

   

    @Override
    public void undoStackChangedNotification()
    {
       
    }

    /**
     * When the manager is about to close an undo group, registers an entry carrying the undoDate
     * from the previous close, then sets undoDate to now for the next one.
     */
    @Override
    public void undoManagerWillCloseUndoGroupNotification()
    {
        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled())
        {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set Undo date",
                                                             UndoEntry.setUndoDate, undoDate));
            undoDate = new Date();
        }

    }

}
