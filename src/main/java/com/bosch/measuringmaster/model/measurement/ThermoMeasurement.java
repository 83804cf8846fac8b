/*
 * Holds one thermal reading and moves it to and from JSON. Scalar fields carry identifiers, mode,
 * alarm and warning codes, and each Float reading sits next to a boolean marking it as entered by
 * hand. toJSON writes the readings under fixed keys, dropping NaN ones, and fromJSON reads them
 * back with optional lookups, so missing numbers return as NaN. getDeltaThermalBridge and
 * getDeltaDewPoint recompute their values from tempIR, tempAmb and tempDewPoint and store them in
 * fields that toJSON writes, so the stored deltas are only current if a getter ran after the
 * readings last changed. colorKeyForMeasurement turns scaleValue into a display color chosen by
 * measMode.
 */
package com.bosch.measuringmaster.model.measurement;

import android.util.Log;

import com.bosch.measuringmaster.enums.GISMeasurementColor;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermoMeasurement implements Serializable {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Exposed through getModifiedDate and setModifiedDate but written to JSON under the key
     * createdDate.
     */
    private Date createdDate;
    private String projectId;
    private Long deviceId;
    private int measID;
    private String savingMeasurementID;
    /**
     * Selects the color banding in colorKeyForMeasurement: 1 and 2 have bands, any other value
     * gives the default color.
     */
    private int measMode;
    private int measAlarm;
    // warnings
    private int warnAmbTemp;
    private int warnHumidity;
    private int warnDewPoint;
    /**
     * Each Float reading is followed by its Manual flag. The flags start false, are copied by the
     * copy constructor, and are neither written by toJSON nor read by fromJSON, so a JSON round
     * trip resets them to false.
     */
    private Float tempIR;
    private boolean tempIRManual = false;
    private Float tempIRMin;
    private boolean tempIRMinManual = false;
    private Float tempIRMax;
    private boolean tempIRMaxManual = false;
    private Float tempIRAvg;
    private boolean tempIRAvgManual = false;
    private Float humidity;
    private boolean humidityManual = false;
    private Float tempAmb;
    private boolean tempAmbManual = false;
    private Float tempDewPoint;
    private boolean tempDewPointManual = false;
    private Float tempK;
    private boolean tempKManual = false;
    private Float emissionDegree;
    private boolean emissionDegreeManual = false;

    private Float scaleValue;
    private boolean scaleValueManual = false;
    private Float thermalLeakDelta;
    private boolean thermalLeakDeltaManual = false;

    /**
     * Caches for the two computed deltas: the getters overwrite them on every call, and toJSON
     * writes whatever they hold, including null when no getter has run.
     */
    private Float deltaThermalBridge;
    private Float deltaDewPoint;


    /**
     * Leaves every Float null, so getDeltaThermalBridge, getDeltaDewPoint and
     * colorKeyForMeasurement in modes 1 and 2 throw NullPointerException on unboxing until the
     * readings they use are set.
     */
    public ThermoMeasurement() {
    }

    /**
     * Copy constructor
     */
    public ThermoMeasurement(ThermoMeasurement thermoMeasurement) {
        // Copies every field except deltaThermalBridge and deltaDewPoint, which stay null here
        // until their getters run. The Date is shared by reference, so mutating it through one
        // object changes the other.
        this.createdDate = thermoMeasurement.createdDate;
        this.projectId = thermoMeasurement.projectId;
        this.deviceId = thermoMeasurement.deviceId;
        this.measID = thermoMeasurement.measID;
        this.savingMeasurementID = thermoMeasurement.savingMeasurementID;
        this.measMode = thermoMeasurement.measMode;
        this.measAlarm = thermoMeasurement.measAlarm;
        // warnings
        this.warnAmbTemp = thermoMeasurement.warnAmbTemp;
        this.warnHumidity = thermoMeasurement.warnHumidity;
        this.warnDewPoint = thermoMeasurement.warnDewPoint;
        this.tempIR = thermoMeasurement.tempIR;
        this.tempIRManual = thermoMeasurement.tempIRManual;
        this.tempIRMin = thermoMeasurement.tempIRMin;
        this.tempIRMinManual = thermoMeasurement.tempIRMinManual;
        this.tempIRMax = thermoMeasurement.tempIRMax;
        this.tempIRMaxManual = thermoMeasurement.tempIRMaxManual;
        this.tempIRAvg = thermoMeasurement.tempIRAvg;
        this.tempIRAvgManual = thermoMeasurement.tempIRAvgManual;
        this.humidity = thermoMeasurement.humidity;
        this.humidityManual = thermoMeasurement.humidityManual;
        this.tempAmb = thermoMeasurement.tempAmb;
        this.tempAmbManual = thermoMeasurement.tempAmbManual;
        this.tempDewPoint = thermoMeasurement.tempDewPoint;
        this.tempDewPointManual = thermoMeasurement.tempDewPointManual;
        this.tempK = thermoMeasurement.tempK;
        this.tempKManual = thermoMeasurement.tempKManual;
        this.emissionDegree = thermoMeasurement.emissionDegree;
        this.emissionDegreeManual = thermoMeasurement.emissionDegreeManual;

        this.scaleValue = thermoMeasurement.scaleValue;
        this.scaleValueManual = thermoMeasurement.scaleValueManual;
        this.thermalLeakDelta = thermoMeasurement.thermalLeakDelta;
        this.thermalLeakDeltaManual = thermoMeasurement.thermalLeakDeltaManual;

    }

    /**
     * Returns the same createdDate field that toJSON writes under createdDate; there is no
     * separate modification date.
     */
    public Date getModifiedDate() {
        return createdDate;
    }

    public void setModifiedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public int getMeasID() {
        return measID;
    }

    public void setMeasID(int measID) {
        this.measID = measID;
    }

    public int getMeasMode() {
        return measMode;
    }

    public void setMeasMode(int measMode) {
        this.measMode = measMode;
    }

    public int getMeasAlarm() {
        return measAlarm;
    }

    public void setMeasAlarm(int measAlarm) {
        this.measAlarm = measAlarm;
    }

    public int getWarnAmbTemp() {
        return warnAmbTemp;
    }

    public void setWarnAmbTemp(int warnAmbTemp) {
        this.warnAmbTemp = warnAmbTemp;
    }

    public int getWarnHumidity() {
        return warnHumidity;
    }

    public void setWarnHumidity(int warnHumidity) {
        this.warnHumidity = warnHumidity;
    }

    public int getWarnDewPoint() {
        return warnDewPoint;
    }

    public void setWarnDewPoint(int warnDewPoint) {
        this.warnDewPoint = warnDewPoint;
    }

    public Float getTempIR() {
        return tempIR;
    }

    public void setTempIR(Float tempIR) {
        this.tempIR = tempIR;
    }

    public boolean isTempIRManual() {
        return tempIRManual;
    }

    public void setTempIRManual(boolean tempIRManual) {
        this.tempIRManual = tempIRManual;
    }

    public Float getTempIRMin() {
        return tempIRMin;
    }

    public void setTempIRMin(Float tempIRMin) {
        this.tempIRMin = tempIRMin;
    }

    public boolean isTempIRMinManual() {
        return tempIRMinManual;
    }

    public void setTempIRMinManual(boolean tempIRMinManual) {
        this.tempIRMinManual = tempIRMinManual;
    }

    public Float getTempIRMax() {
        return tempIRMax;
    }

    public void setTempIRMax(Float tempIRMax) {
        this.tempIRMax = tempIRMax;
    }

    public boolean isTempIRMaxManual() {
        return tempIRMaxManual;
    }

    public void setTempIRMaxManual(boolean tempIRMaxManual) {
        this.tempIRMaxManual = tempIRMaxManual;
    }

    public Float getTempIRAvg() {
        return tempIRAvg;
    }

    public void setTempIRAvg(Float tempIRAvg) {
        this.tempIRAvg = tempIRAvg;
    }

    public boolean isTempIRAvgManual() {
        return tempIRAvgManual;
    }

    public void setTempIRAvgManual(boolean tempIRAvgManual) {
        this.tempIRAvgManual = tempIRAvgManual;
    }

    public Float getHumidity() {
        return humidity;
    }

    public void setHumidity(Float humidity) {
        this.humidity = humidity;
    }

    public boolean isHumidityManual() {
        return humidityManual;
    }

    public void setHumidityManual(boolean humidityManual) {
        this.humidityManual = humidityManual;
    }

    public Float getTempAmb() {
        return tempAmb;
    }

    public void setTempAmb(Float tempAmb) {
        this.tempAmb = tempAmb;
    }

    public boolean isTempAmbManual() {
        return tempAmbManual;
    }

    public void setTempAmbManual(boolean tempAmbManual) {
        this.tempAmbManual = tempAmbManual;
    }

    public Float getTempDewPoint() {
        return tempDewPoint;
    }

    public void setTempDewPoint(Float tempDewPoint) {
        this.tempDewPoint = tempDewPoint;
    }

    public boolean isTempDewPointManual() {
        return tempDewPointManual;
    }

    public void setTempDewPointManual(boolean tempDewPointManual) {
        this.tempDewPointManual = tempDewPointManual;
    }

    public Float getTempK() {
        return tempK;
    }

    public void setTempK(Float tempK) {
        this.tempK = tempK;
    }

    public boolean isTempKManual() {
        return tempKManual;
    }

    public void setTempKManual(boolean tempKManual) {
        this.tempKManual = tempKManual;
    }

    public Float getEmissionDegree() {
        return emissionDegree;
    }

    public void setEmissionDegree(Float emissionDegree) {
        this.emissionDegree = emissionDegree;
    }

    public Float getDeltaThermalBridge() {
        // Recomputes on every call and overwrites the cached field, so a value set through
        // setDeltaThermalBridge is lost here. Both tempIR and tempAmb must be non-null because the
        // subtraction unboxes them. Example: tempIR 18.5 and tempAmb 21.0 give -2.5.
        deltaThermalBridge = getTempIR() - getTempAmb();
        // NaN arises when either reading is NaN, as fromJSON stores for missing keys; it is
        // replaced with 0 so callers and toJSON get a number.
        if (Float.isNaN(deltaThermalBridge)) {
            deltaThermalBridge = 0.0f;
        }
        return deltaThermalBridge;
    }

    public void setDeltaThermalBridge(Float deltaThermalBridge) {
        this.deltaThermalBridge = deltaThermalBridge;
    }

    public Float getDeltaDewPoint() {
        // Absolute gap, so the sign of the difference is lost: tempDewPoint 12.0 and tempIR 15.5
        // give 3.5, as do 19.0 and 15.5. Unlike getDeltaThermalBridge, NaN is returned as is here;
        // toJSON later turns a cached NaN into 0.
        deltaDewPoint = Math.abs(getTempDewPoint() - getTempIR());
        return deltaDewPoint;
    }

    public void setDeltaDewPoint(Float deltaDewPoint) {
        this.deltaDewPoint = deltaDewPoint;
    }

    public boolean isEmissionDegreeManual() {
        return emissionDegreeManual;
    }

    public void setEmissionDegreeManual(boolean emissionDegreeManual) {
        this.emissionDegreeManual = emissionDegreeManual;
    }

    public Float getScaleValue() {
        return scaleValue;
    }

    public void setScaleValue(Float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public boolean isScaleValueManual() {
        return scaleValueManual;
    }

    public void setScaleValueManual(boolean scaleValueManual) {
        this.scaleValueManual = scaleValueManual;
    }

    public Float getThermalLeakDelta() {
        return thermalLeakDelta;
    }

    public void setThermalLeakDelta(Float thermalLeakDelta) {
        this.thermalLeakDelta = thermalLeakDelta;
    }

    public boolean isThermalLeakDeltaManual() {
        return thermalLeakDeltaManual;
    }

    public void setThermalLeakDeltaManual(boolean thermalLeakDeltaManual) {
        this.thermalLeakDeltaManual = thermalLeakDeltaManual;
    }

    public String getSavingMeasurementID() {
        return savingMeasurementID;
    }

    public void setSavingMeasurementID(String savingMeasurementID) {
        this.savingMeasurementID = savingMeasurementID;
    }

    public GISMeasurementColor colorKeyForMeasurement() {
        GISMeasurementColor color;
        switch (measMode) {
            case 1:
                // Mode 1 is a five-band scale symmetric about 50: both ends red, 20 to 40 and 60
                // to 80 orange, the middle green. Each band includes its upper bound, so 20.0 is
                // red, 40.0 orange, 45.0 green and 85.0 red.
                if (scaleValue >= 0 && scaleValue <= 20.0f) { // red
                    color = GISMeasurementColor.GISMeasurementColorRed;
                } else if (scaleValue > 20.0f && scaleValue <= 40.0f) { // orange
                    color = GISMeasurementColor.GISMeasurementColorOrange;
                } else if (scaleValue > 40.0f && scaleValue <= 60.0f) { // green
                    color = GISMeasurementColor.GISMeasurementColorGreen;
                } else if (scaleValue > 60.0f && scaleValue <= 80.0f) { // orange
                    color = GISMeasurementColor.GISMeasurementColorOrange;
                } else if (scaleValue > 80.0f && scaleValue <= 100.0f) { // red
                    color = GISMeasurementColor.GISMeasurementColorRed;
                } else {
                    // Values below 0 or above 100 land here, as does NaN, because every comparison
                    // with NaN is false.
                    color = GISMeasurementColor.GISMeasurementColorDefault;
                }
                break;

            case 2:
                // Mode 2 splits 0 to 100 into thirds, red, orange and green from low to high. The
                // float is widened to double for the comparison with 33.33 and 66.66, so 50.0 is
                // orange and 70.0 green.
                if (scaleValue >= 0 && scaleValue.floatValue() <= 33.33) { // red
                    color = GISMeasurementColor.GISMeasurementColorRed;
                } else if (scaleValue.floatValue() > 33.33 && scaleValue.floatValue() <= 66.66) { // orange
                    color = GISMeasurementColor.GISMeasurementColorOrange;
                } else if (scaleValue.floatValue() > 66.66 && scaleValue <= 100.0f) { // green
                    color = GISMeasurementColor.GISMeasurementColorGreen;
                } else {
                    color = GISMeasurementColor.GISMeasurementColorDefault;
                }
                break;

            // Any measMode other than 1 or 2 gives the default color without reading scaleValue,
            // so a null scaleValue does not matter here.
            default:
                color = GISMeasurementColor.GISMeasurementColorDefault;
                break;
        }

        return color;
    }

    // -----------------------
    // / JSON
    // -----------------------

    public JSONObject toJSON() {
        // Builds a new object on each call; it also changes this instance, since NaN deltas are
        // replaced with 0 in their fields before being written.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            // Keys use the projectID and deviceID spelling that fromJSON reads back; put with a
            // null value removes the key, so a null projectId or deviceId leaves no entry.
            jsonObject.put("projectID", projectId);
            jsonObject.put("deviceID", deviceId);
            jsonObject.put("savingMeasurementID", savingMeasurementID);
            jsonObject.put("measID", measID);
            jsonObject.put("measMode", measMode);
            jsonObject.put("measAlarm", measAlarm);
            jsonObject.put("warnAmbTemp", warnAmbTemp);
            jsonObject.put("warnHumidity", warnHumidity);
            jsonObject.put("warnDewPoint", warnDewPoint);
            // nanToNull is needed because JSONObject rejects NaN numbers with JSONException, which
            // would end the try early and leave later keys unwritten; a NaN reading is instead
            // omitted from the output.
            jsonObject.put("tempIR", nanToNull(tempIR));
            jsonObject.put("tempIRMin", nanToNull(tempIRMin));
            jsonObject.put("tempIRMax", nanToNull(tempIRMax));
            jsonObject.put("tempIRAvg", nanToNull(tempIRAvg));
            jsonObject.put("humidity", nanToNull(humidity));
            jsonObject.put("tempAmb", nanToNull(tempAmb));
            jsonObject.put("tempDewPoint", nanToNull(tempDewPoint));
            jsonObject.put("tempK", nanToNull(tempK));
            jsonObject.put("emissionDegree", nanToNull(emissionDegree));
            jsonObject.put("scaleValue", nanToNull(scaleValue));
            jsonObject.put("thermalLeakDelta", nanToNull(thermalLeakDelta));
            // The deltas are not passed through nanToNull; NaN becomes 0 in the field itself, so
            // this instance keeps 0 afterwards, while null stays null and its key is omitted.
            if (deltaThermalBridge != null && Float.isNaN(deltaThermalBridge)) {
                deltaThermalBridge = 0.0f;
            }
            if (deltaDewPoint != null && Float.isNaN(deltaDewPoint)) {
                deltaDewPoint = 0.0f;
            }
            // These write the cached values, not freshly computed ones; call getDeltaThermalBridge
            // and getDeltaDewPoint first if the readings changed.
            jsonObject.put("deltaThermalBridge", deltaThermalBridge);
            jsonObject.put("deltaDewPoint", deltaDewPoint);
        } catch (JSONException e) {
            // On failure the object built so far is returned, holding only the keys put before the
            // exception.
            Log.e("ThermoMeasurement ", "JSONException ", e);
        }

        return jsonObject;
    }

    /**
     * Null stays null, NaN becomes null, and any other value passes through unchanged.
     */
    private static Float nanToNull(Float value) {
        return value != null && Float.isNaN(value) ? null : value;
    }

    /**
     * Returns null if savingMeasurementID is absent, since getString throws and the catch discards
     * the partly filled item.
     */
    public static ThermoMeasurement fromJSON(JSONObject jsonObject) {
        ThermoMeasurement item = null;
        try {
            item = new ThermoMeasurement();
            item.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
            // All lookups except savingMeasurementID use opt methods, which return defaults
            // instead of throwing: an empty string for projectID and 0 for deviceID and the int
            // fields.
            item.projectId = jsonObject.optString("projectID");
            item.deviceId = jsonObject.optLong("deviceID");
            item.savingMeasurementID = jsonObject.getString("savingMeasurementID");
            item.measID = jsonObject.optInt("measID");
            item.measMode = jsonObject.optInt("measMode");
            item.measAlarm = jsonObject.optInt("measAlarm");
            item.warnAmbTemp = jsonObject.optInt("warnAmbTemp");
            item.warnHumidity = jsonObject.optInt("warnHumidity");
            item.warnDewPoint = jsonObject.optInt("warnDewPoint");
            // optDouble returns NaN for a missing or non-numeric key, and the cast keeps NaN, so
            // absent readings come back as NaN rather than null; toJSON then omits them again,
            // keeping a round trip stable.
            item.tempIR = (float) jsonObject.optDouble("tempIR");
            item.tempIRMin = (float) jsonObject.optDouble("tempIRMin");
            item.tempIRMax = (float) jsonObject.optDouble("tempIRMax");
            item.tempIRAvg = (float) jsonObject.optDouble("tempIRAvg");
            item.humidity = (float) jsonObject.optDouble("humidity");
            item.tempAmb = (float) jsonObject.optDouble("tempAmb");
            item.tempDewPoint = (float) jsonObject.optDouble("tempDewPoint");
            item.tempK = (float) jsonObject.optDouble("tempK");
            item.emissionDegree = (float) jsonObject.optDouble("emissionDegree");
            item.scaleValue = (float) jsonObject.optDouble("scaleValue");
            item.thermalLeakDelta = (float) jsonObject.optDouble("thermalLeakDelta");
            // Cached deltas are read back as stored, but the next call to their getters recomputes
            // and replaces them.
            item.deltaThermalBridge = (float) jsonObject.optDouble("deltaThermalBridge");
            item.deltaDewPoint = (float) jsonObject.optDouble("deltaDewPoint");
        } catch (JSONException e) {
            Log.e("ThermoMeasurement ", "JSONException ", e);
            // Discarding the partly filled item makes null the only failure result, so callers
            // must check for null.
            item = null;
        }
        return item;
    }
}
