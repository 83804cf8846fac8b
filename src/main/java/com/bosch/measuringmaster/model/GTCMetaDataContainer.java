/*
 * Holds one device metadata record: two version numbers, the device name, serial number, a
 * temperature frame buffer, scale limits, display, seeker and camera-calibration values, plus
 * extra values such as min, max, center, offsets, thermalValues and on/off flags. The constructor
 * allocates the fixed-size arrays: a 120 by 160 frame buffer, three alignment slots and five
 * reserve slots. Every other field starts at Java's default of zero, false or null until a caller
 * sets it. No method computes one field from another, so the flags, display-setting bytes and
 * min/max/center agree with the raw fields only if the caller sets them to match. Many fields are
 * public and also have accessors, so a direct write and a setter call change the same state.
 */
package com.bosch.measuringmaster.model;

import java.lang.reflect.Array;
import java.util.Arrays;

public class GTCMetaDataContainer {
    private GTCVersionNo tyMetaDataLayoutVersion; /*!< Revision number of this struct. */
    private GTCVersionNo tySwVersion; /*!< Software version. */
    private String strDeviceName; /*!< Device name. */
    /**
     * Held as a single int although the prefix names a byte array. Of the alignment fields, only
     * arrui8Aligning05 is kept as an array.
     */
    private int arrui8Aligning01; /*!< 32 Bit alignment. */
    /**
     * Stored in a signed Java int, so an unsigned 32-bit value above 2147483647 reads as negative;
     * for example, 0xFFFFFFFF reads as -1.
     */
    private int ui32DeviceSerialNoNumericalPart; /*!< Numerical part of the device's serial number. */
    /**
     * Allocated by the constructor as 120 arrays of 160 ints, all zero. Values are in hundredths
     * of a degree, so a stored 2350 means 23.50 °C.
     */
    private int[][] arrui16FrameBufferTempDataInCentiDegC; /*!< Frame buffer containing pixel temperatures in centi-degrees Celsius. */
    private float flScaleTempMinInDegC; /*!< Scale min in °C */
    private float flScaleTempMaxInDegC; /*!< Scale max in °C */
    /**
     * Kept whole here. Nothing in the class splits it into the four displaySettings byte fields or
     * the boolean flags, and it follows the same signed-int rule as the serial number.
     */
    private int ui32DisplaySettings; /*!< Additional display settings as bit field. */
    private int ui8ColorPalletteIndex; /*!< Color pallette index. */
    private int arrui8Aligning02; /*!< 32 Bit alignment. */
    private int ui16PicInPicSizeX; /*!< PiP displayed width in px. */
    private int ui16PicInPicSizeY; /*!< PiP displayed height  in px. */
    private int ui8Opacity; /*!< Opacity in percent (0% - 100%). */
    private int ui8HotSeekerThdInPer; /*!< Hot seeker threshold to get displayed in percent (0% - 100%). */
    private int ui8ColdSeekerThdInPer; /*!< Cold seeker threshold to get displayed in percent (0% - 100%). */
    private int ui8CenterFieldOfInterestRadius; /*!< Radius in px of the field of interest around the center in which the seekers look for temperature minimum and maximum. */
    private int arrui8Aligning03; /*!< 32 Bit alignment. */
    private float flReflectedTempInDegC; /*!< Reflected temperature (in °C). */
    private float flSysTemperatureInDegC; /*!< System temperature (in °C). */
    private float flUserEmissionDegree; /*!< User emission degree in percent. */
    /**
     * The i16 prefix marks a signed value, so a negative shift such as -3 is a valid content here.
     */
    private int i16VisCamShiftVgaX; /*!< X-axis shift of the Visual Camera (IR to visual camera calibration) (in pixel). */
    private int i16VisCamShiftVgaY; /*!< Y-axis shift of the Visual Camera (IR to visual camera calibration) (in pixel). */
    /**
     * Only 0 and 1 are documented, but the setter stores any int without checking it.
     */
    private int ui8VisCamFlipX; /*!< 0 = no flip, 1 = horizontal flip. */
    private int ui8VisCamFlipY; /*!< 0 = no flip, 1 = vertical flip. */
    private int arrui8Aligning04; /*!< 32 Bit alignment. */
    private float flVisCamScaleVgaQvga;/*!< Scaling of the Visual Camera (IR to visual camera calibration). */
    private int ui8IrGainMode; /*!< Actual gain mode of the IR Sensor. */
    private int ui8WarmupModeActive; /*!< State of Warmup mode. */
    /**
     * Has accessors but no field comment, and toString does not print it.
     */
    private int ui8EmissivityMaterial;
    /**
     * Package-private, unlike the private fields around it, so classes in the same package can
     * read and write it without the accessor.
     */
    int arrui8Aligning06;                                   /*! @brief 32 Bit Alignment.  */
    /**
     * Given five slots by the constructor. setArrui32Reserve replaces the array reference, so
     * afterwards its length is whatever the caller passed.
     */
    int arrui32Reserve[];                                   /*! @brief Reserved for future. */
    /**
     * Given three slots by the constructor; the only alignment field held as an array.
     */
    private int[] arrui8Aligning05;/*!< 32 Bit alignment. */
    /**
     * These four byte slots are kept apart from ui32DisplaySettings. The class never fills them
     * from that value, so the two stay in step only if the caller sets both.
     */
    private int displaySettingsfirstByte;
    private int displaySettingsSecondByte;
    private int displaySettingsthirdByte;
    private int displaySettingsfourthByte;

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in this object.
     */
    public float[][] getThermalValues() {
        return thermalValues;
    }

    public void setThermalValues(float[][] thermalValues) {
        this.thermalValues = thermalValues;
    }

    public float getCenter() {
        return center;
    }

    public void setCenter(float center) {
        this.center = center;
    }

    public String getStrDeviceDateCode() {
        return strDeviceDateCode;
    }

    public void setStrDeviceDateCode(String strDeviceDateCode) {
        this.strDeviceDateCode = strDeviceDateCode;
    }

    /**
     * Public and declared between its accessors. The field and getxOffset/setxOffset read and
     * write the same value, which starts at 0.
     */
    public int xOffset;

    public int getxOffset() {
        return xOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Same arrangement as xOffset: public, with accessors declared above it, starting at 0.
     */
    public int yOffset;
    /**
     * Has accessors but is not printed by toString, and stays null until set.
     */
    private String strDeviceDateCode;
    /**
     * min, max and center are separate from flScaleTempMinInDegC and flScaleTempMaxInDegC. No code
     * here links them, so each pair must be set on its own.
     */
    public float min;


    public float max;

    /**
     * Not allocated by the constructor, so it stays null until setThermalValues or a direct write
     * supplies an array. Unlike the int frame buffer, it has no fixed size.
     */
    public float thermalValues[][];

    public float center;

    /**
     * Allocates the fixed arrays so they exist before any setter is called. On a new object, the
     * frame buffer, alignment and reserve getters return arrays. thermalValues, both version
     * objects and both strings return null.
     */
    public GTCMetaDataContainer() {

        // The first length is the outer dimension: 120 rows, each an int array of length 160.
        int[] lengths = {120, 160};
        // Array.newInstance with a dimensions array builds the whole rectangular array in one
        // call, the same as new int[120][160], with every element zero. The cast is needed because
        // the method's return type is Object.
        arrui16FrameBufferTempDataInCentiDegC = (int[][]) Array.newInstance(int.class, lengths);
        arrui8Aligning05 = new int[3];
        arrui32Reserve = new int[5];
    }


    public boolean isAlphaEnabled() {
        return alphaEnabled;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        this.alphaEnabled = alphaEnabled;
    }

    /**
     * These boolean flags all start false and are independent of ui32DisplaySettings and the
     * display-setting bytes. They agree with those bits only if the caller sets them to match.
     */
    public boolean picInPicEnabled = false;

    public boolean isPicInPicEnabled() {
        return picInPicEnabled;
    }

    public void setPicInPicEnabled(boolean picInPicEnabled) {
        this.picInPicEnabled = picInPicEnabled;
    }

    public boolean hotSeeker = false;

    public boolean isHotSeeker() {
        return hotSeeker;
    }

    public void setHotSeeker(boolean hotSeeker) {
        this.hotSeeker = hotSeeker;
    }

    public boolean coldSeeker = false;

    public boolean isColdSeeker() {
        return coldSeeker;
    }

    public void setColdSeeker(boolean coldSeeker) {
        this.coldSeeker = coldSeeker;
    }


    public boolean hotSpotEnabled = false;


    public boolean isHotSpotEnabled() {
        return hotSpotEnabled;
    }

    public void setHotSpotEnabled(boolean hotSpotEnabled) {
        this.hotSpotEnabled = hotSpotEnabled;
    }


    public boolean coldSpotEnabled = false;


    public boolean isColdSpotEnabled() {
        return coldSpotEnabled;
    }

    public void setColdSpotEnabled(boolean coldSpotEnabled) {
        this.coldSpotEnabled = coldSpotEnabled;
    }

    public boolean centerSpotEnabled = false;


    public boolean isCenterSpotEnabled() {
        return centerSpotEnabled;
    }

    public void setCenterSpotEnabled(boolean centerSpotEnabled) {
        this.centerSpotEnabled = centerSpotEnabled;
    }

    public boolean displayInDegF = false;

    public boolean isDisplayInDegF() {
        return displayInDegF;
    }

    public void setDisplayInDegF(boolean displayInDegF) {
        this.displayInDegF = displayInDegF;
    }

    public boolean tempScaleAuto = false;

    public boolean isTempScaleAuto() {
        return tempScaleAuto;
    }

    public void setTempScaleAuto(boolean tempScaleAuto) {
        this.tempScaleAuto = tempScaleAuto;
    }

    public boolean visCamColor = false;

    public boolean isVisCamColor() {
        return visCamColor;
    }

    public void setVisCamColor(boolean visCamColor) {
        this.visCamColor = visCamColor;
    }


    /**
     * Declared after its accessors but, like the other flags, starts false.
     */
    public boolean alphaEnabled = false;

    public GTCVersionNo getTyMetaDataLayoutVersion() {
        return tyMetaDataLayoutVersion;
    }

    public void setTyMetaDataLayoutVersion(GTCVersionNo tyMetaDataLayoutVersion) {
        this.tyMetaDataLayoutVersion = tyMetaDataLayoutVersion;
    }

    public GTCVersionNo getTySwVersion() {
        return tySwVersion;
    }

    public void setTySwVersion(GTCVersionNo tySwVersion) {
        this.tySwVersion = tySwVersion;
    }

    public String getStrDeviceName() {
        return strDeviceName;
    }

    public void setStrDeviceName(String strDeviceName) {
        this.strDeviceName = strDeviceName;
    }

    public int getArrui8Aligning01() {
        return arrui8Aligning01;
    }

    public void setArrui8Aligning01(int arrui8Aligning01) {
        this.arrui8Aligning01 = arrui8Aligning01;
    }

    /**
     * Returns the live three-slot array, not a copy. setArrui8Aligning05 swaps the reference and
     * may change the length.
     */
    public int[] getArrui8Aligning05() {
        return arrui8Aligning05;
    }

    public void setArrui8Aligning05(int[] arrui8Aligning05) {
        this.arrui8Aligning05 = arrui8Aligning05;
    }

    public int getUi8EmissivityMaterial() {
        return ui8EmissivityMaterial;
    }

    public void setUi8EmissivityMaterial(int ui8EmissivityMaterial) {
        this.ui8EmissivityMaterial = ui8EmissivityMaterial;
    }

    public int getArrui8Aligning03() {
        return arrui8Aligning03;
    }

    public void setArrui8Aligning03(int arrui8Aligning03) {
        this.arrui8Aligning03 = arrui8Aligning03;
    }

    public int getArrui8Aligning04() {
        return arrui8Aligning04;
    }

    public void setArrui8Aligning04(int arrui8Aligning04) {
        this.arrui8Aligning04 = arrui8Aligning04;
    }

    public int getUi32DeviceSerialNoNumericalPart() {
        return ui32DeviceSerialNoNumericalPart;
    }

    public void setUi32DeviceSerialNoNumericalPart(int ui32DeviceSerialNoNumericalPart) {
        this.ui32DeviceSerialNoNumericalPart = ui32DeviceSerialNoNumericalPart;
    }

    /**
     * Returns the live buffer, so writing through the returned array changes this object's frame.
     */
    public int[][] getArrui16FrameBufferTempDataInCentiDegC() {
        return arrui16FrameBufferTempDataInCentiDegC;
    }

    /**
     * Replaces the buffer reference without checking its shape, so an array of any size, or null,
     * is accepted in place of the 120 by 160 default.
     */
    public void setArrui16FrameBufferTempDataInCentiDegC(int[][] arrui16FrameBufferTempDataInCentiDegC) {
        this.arrui16FrameBufferTempDataInCentiDegC = arrui16FrameBufferTempDataInCentiDegC;
    }

    public float getFlScaleTempMinInDegC() {
        return flScaleTempMinInDegC;
    }

    public void setFlScaleTempMinInDegC(float flScaleTempMinInDegC) {
        this.flScaleTempMinInDegC = flScaleTempMinInDegC;
    }

    public float getFlScaleTempMaxInDegC() {
        return flScaleTempMaxInDegC;
    }

    public void setFlScaleTempMaxInDegC(float flScaleTempMaxInDegC) {
        this.flScaleTempMaxInDegC = flScaleTempMaxInDegC;
    }

    public int getUi32DisplaySettings() {
        return ui32DisplaySettings;
    }

    public void setUi32DisplaySettings(int ui32DisplaySettings) {
        this.ui32DisplaySettings = ui32DisplaySettings;
    }

    public int getUi8ColorPalletteIndex() {
        return ui8ColorPalletteIndex;
    }

    public void setUi8ColorPalletteIndex(int ui8ColorPalletteIndex) {
        this.ui8ColorPalletteIndex = ui8ColorPalletteIndex;
    }

    public int getArrui8Aligning02() {
        return arrui8Aligning02;
    }

    public void setArrui8Aligning02(int arrui8Aligning02) {
        this.arrui8Aligning02 = arrui8Aligning02;
    }

    public int getUi16PicInPicSizeX() {
        return ui16PicInPicSizeX;
    }

    public void setUi16PicInPicSizeX(int ui16PicInPicSizeX) {
        this.ui16PicInPicSizeX = ui16PicInPicSizeX;
    }

    public int getUi16PicInPicSizeY() {
        return ui16PicInPicSizeY;
    }

    public void setUi16PicInPicSizeY(int ui16PicInPicSizeY) {
        this.ui16PicInPicSizeY = ui16PicInPicSizeY;
    }

    public int getUi8Opacity() {
        return ui8Opacity;
    }

    public void setUi8Opacity(int ui8Opacity) {
        this.ui8Opacity = ui8Opacity;
    }

    public int getUi8HotSeekerThdInPer() {
        return ui8HotSeekerThdInPer;
    }

    public void setUi8HotSeekerThdInPer(int ui8HotSeekerThdInPer) {
        this.ui8HotSeekerThdInPer = ui8HotSeekerThdInPer;
    }

    public int getUi8ColdSeekerThdInPer() {
        return ui8ColdSeekerThdInPer;
    }

    public void setUi8ColdSeekerThdInPer(int ui8ColdSeekerThdInPer) {
        this.ui8ColdSeekerThdInPer = ui8ColdSeekerThdInPer;
    }

    public int getUi8CenterFieldOfInterestRadius() {
        return ui8CenterFieldOfInterestRadius;
    }

    public void setUi8CenterFieldOfInterestRadius(int ui8CenterFieldOfInterestRadius) {
        this.ui8CenterFieldOfInterestRadius = ui8CenterFieldOfInterestRadius;
    }

    public int getI16VisCamShiftVgaX() {
        return i16VisCamShiftVgaX;
    }

    public void setI16VisCamShiftVgaX(int i16VisCamShiftVgaX) {
        this.i16VisCamShiftVgaX = i16VisCamShiftVgaX;
    }

    public int getI16VisCamShiftVgaY() {
        return i16VisCamShiftVgaY;
    }

    public void setI16VisCamShiftVgaY(int i16VisCamShiftVgaY) {
        this.i16VisCamShiftVgaY = i16VisCamShiftVgaY;
    }

    public int getUi8VisCamFlipX() {
        return ui8VisCamFlipX;
    }

    public void setUi8VisCamFlipX(int ui8VisCamFlipX) {
        this.ui8VisCamFlipX = ui8VisCamFlipX;
    }

    public int getUi8VisCamFlipY() {
        return ui8VisCamFlipY;
    }

    public void setUi8VisCamFlipY(int ui8VisCamFlipY) {
        this.ui8VisCamFlipY = ui8VisCamFlipY;
    }

    public float getFlVisCamScaleVgaQvga() {
        return flVisCamScaleVgaQvga;
    }

    public void setFlVisCamScaleVgaQvga(float flVisCamScaleVgaQvga) {
        this.flVisCamScaleVgaQvga = flVisCamScaleVgaQvga;
    }

    public float getFlReflectedTempInDegC() {
        return flReflectedTempInDegC;
    }

    public void setFlReflectedTempInDegC(float flReflectedTempInDegC) {
        this.flReflectedTempInDegC = flReflectedTempInDegC;
    }

    public float getFlSysTemperatureInDegC() {
        return flSysTemperatureInDegC;
    }

    public void setFlSysTemperatureInDegC(float flSysTemperatureInDegC) {
        this.flSysTemperatureInDegC = flSysTemperatureInDegC;
    }

    public float getFlUserEmissionDegree() {
        return flUserEmissionDegree;
    }

    public void setFlUserEmissionDegree(float flUserEmissionDegree) {
        this.flUserEmissionDegree = flUserEmissionDegree;
    }

    public int getUi8WarmupModeActive() {
        return ui8WarmupModeActive;
    }

    public void setUi8WarmupModeActive(int ui8WarmupModeActive) {
        this.ui8WarmupModeActive = ui8WarmupModeActive;
    }

    public int getUi8IrGainMode() {
        return ui8IrGainMode;
    }

    public void setUi8IrGainMode(int ui8IrGainMode) {
        this.ui8IrGainMode = ui8IrGainMode;
    }

    /**
     * This threshold and the next are signed, package-private fields declared after their
     * accessors. They default to 0 and are not printed by toString.
     */
    public int getI16InaccuracyWarningLowGainLowTempThdInDegC() {
        return i16InaccuracyWarningLowGainLowTempThdInDegC;
    }

    public void setI16InaccuracyWarningLowGainLowTempThdInDegC(int i16InaccuracyWarningLowGainLowTempThdInDegC) {
        this.i16InaccuracyWarningLowGainLowTempThdInDegC = i16InaccuracyWarningLowGainLowTempThdInDegC;
    }

    public int getI16InaccuracyWarningHighGainHighTempThdInDegC() {
        return i16InaccuracyWarningHighGainHighTempThdInDegC;
    }

    public void setI16InaccuracyWarningHighGainHighTempThdInDegC(int i16InaccuracyWarningHighGainHighTempThdInDegC) {
        this.i16InaccuracyWarningHighGainHighTempThdInDegC = i16InaccuracyWarningHighGainHighTempThdInDegC;
    }

    int i16InaccuracyWarningLowGainLowTempThdInDegC; /*!< Low gain, low temperature accuracy threshold (in °C). */
    int i16InaccuracyWarningHighGainHighTempThdInDegC; /*!< High gain, high temperature accuracy threshold (in °C). */

    public int getArrui8Aligning06() {
        return arrui8Aligning06;
    }

    public void setArrui8Aligning06(int arrui8Aligning06) {
        this.arrui8Aligning06 = arrui8Aligning06;
    }

    public int[] getArrui32Reserve() {
        return arrui32Reserve;
    }

    public void setArrui32Reserve(int[] arrui32Reserve) {
        this.arrui32Reserve = arrui32Reserve;
    }

    public int getDisplaySettingsfirstByte() {
        return displaySettingsfirstByte;
    }

    public void setDisplaySettingsfirstByte(int displaySettingsfirstByte) {
        this.displaySettingsfirstByte = displaySettingsfirstByte;
    }

    public int getDisplaySettingsSecondByte() {
        return displaySettingsSecondByte;
    }

    public void setDisplaySettingsSecondByte(int displaySettingsSecondByte) {
        this.displaySettingsSecondByte = displaySettingsSecondByte;
    }

    public int getDisplaySettingsthirdByte() {
        return displaySettingsthirdByte;
    }

    public void setDisplaySettingsthirdByte(int displaySettingsthirdByte) {
        this.displaySettingsthirdByte = displaySettingsthirdByte;
    }

    public int getDisplaySettingsfourthByte() {
        return displaySettingsfourthByte;
    }

    public void setDisplaySettingsfourthByte(int displaySettingsfourthByte) {
        this.displaySettingsfourthByte = displaySettingsfourthByte;
    }

    /**
     * Prints fields only up to flVisCamScaleVgaQvga. Gain mode, warmup, emissivity, thresholds,
     * reserve, the display-setting bytes, min, max, center, offsets, thermalValues and the flags
     * do not appear.
     */
    @Override
    public String toString() {
        // Arrays.toString on the two-dimensional frame buffer prints each of the 120 rows with the
        // default array string, not the temperatures. Version objects print through their own
        // toString, and a null one prints as null.
        return "GTCMetaDataContainer{" +
                "tyMetaDataLayoutVersion=" + tyMetaDataLayoutVersion +
                ", tySwVersion=" + tySwVersion +
                ", strDeviceName='" + strDeviceName + '\'' +
                ", arrui8Aligning01=" + arrui8Aligning01 +
                ", ui32DeviceSerialNoNumericalPart=" + ui32DeviceSerialNoNumericalPart +
                ", arrui16FrameBufferTempDataInCentiDegC=" + Arrays.toString(arrui16FrameBufferTempDataInCentiDegC) +
                ", flScaleTempMinInDegC=" + flScaleTempMinInDegC +
                ", flScaleTempMaxInDegC=" + flScaleTempMaxInDegC +
                ", ui32DisplaySettings=" + ui32DisplaySettings +
                ", ui8ColorPalletteIndex=" + ui8ColorPalletteIndex +
                ", arrui8Aligning02=" + arrui8Aligning02 +
                ", ui16PicInPicSizeX=" + ui16PicInPicSizeX +
                ", ui16PicInPicSizeY=" + ui16PicInPicSizeY +
                ", ui8Opacity=" + ui8Opacity +
                ", ui8HotSeekerThdInPer=" + ui8HotSeekerThdInPer +
                ", ui8ColdSeekerThdInPer=" + ui8ColdSeekerThdInPer +
                ", ui8CenterFieldOfInterestRadius=" + ui8CenterFieldOfInterestRadius +
                ", arrui8Aligning03=" + arrui8Aligning03 +
                ", flReflectedTempInDegC=" + flReflectedTempInDegC +
                ", flSysTemperatureInDegC=" + flSysTemperatureInDegC +
                ", flUserEmissionDegree=" + flUserEmissionDegree +
                ", i16VisCamShiftVgaX=" + i16VisCamShiftVgaX +
                ", i16VisCamShiftVgaY=" + i16VisCamShiftVgaY +
                ", ui8VisCamFlipX=" + ui8VisCamFlipX +
                ", ui8VisCamFlipY=" + ui8VisCamFlipY +
                ", arrui8Aligning04=" + arrui8Aligning04 +
                ", flVisCamScaleVgaQvga=" + flVisCamScaleVgaQvga +
                '}';
    }
}
