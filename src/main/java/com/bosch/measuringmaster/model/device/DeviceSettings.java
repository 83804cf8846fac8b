/*
 * Holds seven device settings taken from a protocol SettingsMessage as raw int codes, with one
 * getter and one setter for each. Nothing here checks or interprets the values. They are stored
 * exactly as the message reports them or as a setter receives them, and the class is Serializable.
 */
package com.bosch.measuringmaster.model.device;

import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;

import java.io.Serializable;

/**
 * <code>DeviceSettings</code> class.
 * 
 * This class is the function of the settings part
 * 
 */
public class DeviceSettings
    implements Serializable
{

    /**
     * ALL the fields of the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Fields are ints, not booleans, even for the enabled-style settings, so whatever code the
     * message delivers is kept unchanged.
     */
    private int spiritLevelEnabled;
    private int dispRotationEnabled;
    private int speakerEnabled;
    private int laserPointerEnabled;
    private int backlightMode;
    private int angleUnit;
    private int measurementUnit;

    public DeviceSettings()
    {
    }

    /**
     * Reads each value from the message once through its getter; later changes to the message do
     * not reach this object, since ints are copied by value. this() runs the empty default
     * constructor first.
     */
    public DeviceSettings(SettingsMessage settingsMessage)
    {
        this();
        this.spiritLevelEnabled = settingsMessage.getSpiritLevelEnabled();
        this.dispRotationEnabled = settingsMessage.getDispRotationEnabled();
        this.speakerEnabled = settingsMessage.getSpeakerEnabled();
        this.laserPointerEnabled = settingsMessage.getLaserPointerEnabled();
        this.backlightMode = settingsMessage.getBacklightMode();
        this.angleUnit = settingsMessage.getAngleUnit();
        this.measurementUnit = settingsMessage.getMeasurementUnit();
    }

    /**
     * Getters return the stored code as is; their meaning depends on the device protocol, not on
     * this class.
     */
    public int getAngleUnit()
    {
        return angleUnit;
    }

    public int getBacklightMode()
    {
        return backlightMode;
    }

    public int getDispRotationEnabled()
    {
        return dispRotationEnabled;
    }

    public int getLaserPointerEnabled()
    {
        return laserPointerEnabled;
    }

    public int getMeasurementUnit()
    {
        return measurementUnit;
    }

    public int getSpeakerEnabled()
    {
        return speakerEnabled;
    }

    public int getSpiritLevelEnabled()
    {
        return spiritLevelEnabled;
    }

    /**
     * Setters accept any int; no range is checked here, so an invalid code is kept and returned by
     * the matching getter.
     */
    public void setAngleUnit(int angleUnit)
    {
        this.angleUnit = angleUnit;
    }

    public void setBacklightMode(final int backlightMode)
    {
        this.backlightMode = backlightMode;
    }

    public void setDispRotationEnabled(final int dispRotationEnabled)
    {
        this.dispRotationEnabled = dispRotationEnabled;
    }

    public void setLaserPointerEnabled(int laserPointerEnabled)
    {
        this.laserPointerEnabled = laserPointerEnabled;
    }

    public void setMeasurementUnit(int measurementUnit)
    {
        this.measurementUnit = measurementUnit;
    }

    public void setSpeakerEnabled(int speakerEnabled)
    {
        this.speakerEnabled = speakerEnabled;
    }

    public void setSpiritLevelEnabled(int spiritEnabled)
    {
        this.spiritLevelEnabled = spiritEnabled;
    }
}
