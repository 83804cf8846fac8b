/*
 * Holds one measurement and turns it into JSON and back: toJSON writes every field under fixed
 * keys, and fromJSON reads the same keys, filling defaults for missing ones and deriving missing
 * dates from the result timestamp. Name setters turn null into an empty string, and numeric values
 * are held as Float but set from primitives, so names and values never become null through
 * setters. getComparator builds sort orders for lists of measurements. The objects that use a
 * measurement are kept as "projectId/objectId" strings that the measurement manager adds, removes
 * and tests for emptiness.
 */
package com.bosch.measuringmaster.model.measurement;

import android.util.Log;

import com.bosch.measuringmaster.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One measurement of a laser distance meter, taken on the device or entered by hand. The result
 * (resultValue, in metres, square metres, cubic metres or degrees after resultType) may come with up
 * to three components (value1 to value3) with their own names, types and timestamps. The operator
 * tells how the result was made: 0 measured, 1 added, 2 subtracted.
 */
public class DistanceMeasurement implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "DistanceMeasurement";

    /**
     * The sort keys are passed to getComparator.
     */
    public static final int SORT_BY_NAME = 1;
    /** Newest first. */
    public static final int SORT_BY_DATE = 2;
    public static final int SORT_BY_TYPE = 3;

    /**
     * 0 stands for no id; the measurement manager gives such measurements, and ones whose id
     * clashes, a new id.
     */
    private long id;
    /**
     * Nullable: a null device id is left out of the JSON, and fromJSON then leaves it null.
     */
    private Long deviceId;
    private String projectId;
    private Date createdDate;
    private Date modifiedDate;
    private int operator;

    private String resultName = "";
    private int resultType;
    /**
     * Boxed, but set only from float values, so it starts at 0 and stays non-null.
     */
    private Float resultValue = 0f;
    /**
     * Handed to new Date in fromJSON, so it counts milliseconds since the epoch; the manager also
     * uses it to spot history items it already holds.
     */
    private long resultTimestamp;
    private boolean resultManual;

    /**
     * Components 1 to 3 each use the name, value, type and timestamp with the same number.
     */
    private String name1 = "";
    private String name2 = "";
    private String name3 = "";
    private Float value1 = 0f;
    private Float value2 = 0f;
    private Float value3 = 0f;
    private int type1;
    private int type2;
    private int type3;
    private long timestamp1;
    private long timestamp2;
    private long timestamp3;

    /** Objects that use this measurement, each as "projectId/objectId". */
    private final List<String> objectReferences = new ArrayList<String>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName != null ? resultName : "";
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public Float getResultValue() {
        return resultValue;
    }

    public void setResultValue(float resultValue) {
        this.resultValue = resultValue;
    }

    public long getResultTimestamp() {
        return resultTimestamp;
    }

    public void setResultTimestamp(long resultTimestamp) {
        this.resultTimestamp = resultTimestamp;
    }

    public boolean isResultManual() {
        return resultManual;
    }

    public void setResultManual(boolean resultManual) {
        this.resultManual = resultManual;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1 != null ? name1 : "";
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2 != null ? name2 : "";
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3 != null ? name3 : "";
    }

    public Float getValue1() {
        return value1;
    }

    public void setValue1(float value1) {
        this.value1 = value1;
    }

    public Float getValue2() {
        return value2;
    }

    public void setValue2(float value2) {
        this.value2 = value2;
    }

    public Float getValue3() {
        return value3;
    }

    public void setValue3(float value3) {
        this.value3 = value3;
    }

    public int getType1() {
        return type1;
    }

    public void setType1(int type1) {
        this.type1 = type1;
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public int getType3() {
        return type3;
    }

    public void setType3(int type3) {
        this.type3 = type3;
    }

    public long getTimestamp1() {
        return timestamp1;
    }

    public void setTimestamp1(long timestamp1) {
        this.timestamp1 = timestamp1;
    }

    public long getTimestamp2() {
        return timestamp2;
    }

    public void setTimestamp2(long timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public long getTimestamp3() {
        return timestamp3;
    }

    public void setTimestamp3(long timestamp3) {
        this.timestamp3 = timestamp3;
    }

    /**
     * Returns the live list, not a copy; the manager checks it for emptiness to decide whether to
     * delete.
     */
    public List<String> getObjectReferences() {
        return objectReferences;
    }

    public void addObjectReference(String projectId, String objectId) {
        // Example: project "p1" and object "o7" give "p1/o7"; a null part becomes the text "null"
        // through string joining.
        String reference = projectId + "/" + objectId;
        // Each pair is kept once, so adding it again changes nothing.
        if (!objectReferences.contains(reference)) {
            objectReferences.add(reference);
        }
    }

    /**
     * @return true if the reference was there
     */
    public boolean removeObjectReference(String projectId, String objectId) {
        // Removes the first equal string only, which is the only one because addObjectReference
        // skips duplicates.
        return objectReferences.remove(projectId + "/" + objectId);
    }

    /**
     * @param sortKey one of the SORT_BY constants; any other value sorts by id
     */
    public static Comparator<DistanceMeasurement> getComparator(final int sortKey) {
        return new Comparator<DistanceMeasurement>() {
            @Override
            public int compare(DistanceMeasurement lhs, DistanceMeasurement rhs) {
                switch (sortKey) {
                    case SORT_BY_NAME:
                        return lhs.getResultName().compareToIgnoreCase(rhs.getResultName());
                    case SORT_BY_DATE:
                        // The arguments are swapped to give newest first: a lhs of 2 January
                        // against a rhs of 1 January compares 1 January with 2 January, gets a
                        // negative result and puts lhs first; missing dates go last.
                        return compareDates(rhs.getCreatedDate(), lhs.getCreatedDate());
                    case SORT_BY_TYPE:
                        return lhs.getResultType() - rhs.getResultType();
                    default:
                        // Compares explicitly because a difference of two longs would not fit the
                        // int result.
                        return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
                }
            }
        };
    }

    /**
     * A null date counts as earlier than any date, and two nulls as equal.
     */
    private static int compareDates(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The keys, including the capitalised "deviceID" and "projectID", must match those
            // read in fromJSON, or stored data is lost on reload.
            jsonObject.put("id", id);
            // A null value removes the key instead of storing JSON null.
            jsonObject.put("deviceID", deviceId);
            jsonObject.put("projectID", projectId);
            jsonObject.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            jsonObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            jsonObject.put("operator", operator);
            jsonObject.put("resultName", resultName);
            jsonObject.put("resultType", resultType);
            // A NaN or infinite value becomes 0 here, because JSONObject.put rejects such doubles.
            jsonObject.put("resultValue", finite(resultValue));
            jsonObject.put("resultTimestamp", resultTimestamp);
            jsonObject.put("resultManual", resultManual);
            jsonObject.put("name1", name1);
            jsonObject.put("name2", name2);
            jsonObject.put("name3", name3);
            jsonObject.put("value1", finite(value1));
            jsonObject.put("value2", finite(value2));
            jsonObject.put("value3", finite(value3));
            jsonObject.put("type1", type1);
            jsonObject.put("type2", type2);
            jsonObject.put("type3", type3);
            jsonObject.put("timestamp1", timestamp1);
            jsonObject.put("timestamp2", timestamp2);
            jsonObject.put("timestamp3", timestamp3);
            JSONArray references = new JSONArray();
            for (String reference : objectReferences) {
                references.put(reference);
            }
            jsonObject.put("objectReferences", references);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }
        return jsonObject;
    }

    /**
     * JSON can't hold NaN or infinity.
     */
    private static double finite(Float value) {
        return value == null || value.isNaN() || value.isInfinite() ? 0 : value.doubleValue();
    }

    /**
     * Missing keys keep their defaults; the dates fall back to the result timestamp.
     */
    public static DistanceMeasurement fromJSON(JSONObject jsonObject) {
        DistanceMeasurement m = new DistanceMeasurement();
        // A missing id reads as 0, which the manager replaces with a fresh one.
        m.id = jsonObject.optLong("id");
        // optLong alone would turn a missing or JSON-null device id into 0; this keeps it null.
        if (jsonObject.has("deviceID") && !jsonObject.isNull("deviceID")) {
            m.deviceId = jsonObject.optLong("deviceID");
        }
        m.projectId = jsonObject.has("projectID") ? jsonObject.optString("projectID") : null;
        m.operator = jsonObject.optInt("operator");
        m.resultName = jsonObject.optString("resultName");
        m.resultType = jsonObject.optInt("resultType");
        // Read as double and narrowed to float, so a stored value can lose precision.
        m.resultValue = (float) jsonObject.optDouble("resultValue", 0);
        m.resultTimestamp = jsonObject.optLong("resultTimestamp");
        m.resultManual = jsonObject.optBoolean("resultManual");
        m.name1 = jsonObject.optString("name1");
        m.name2 = jsonObject.optString("name2");
        m.name3 = jsonObject.optString("name3");
        m.value1 = (float) jsonObject.optDouble("value1", 0);
        m.value2 = (float) jsonObject.optDouble("value2", 0);
        m.value3 = (float) jsonObject.optDouble("value3", 0);
        m.type1 = jsonObject.optInt("type1");
        m.type2 = jsonObject.optInt("type2");
        m.type3 = jsonObject.optInt("type3");
        m.timestamp1 = jsonObject.optLong("timestamp1");
        m.timestamp2 = jsonObject.optLong("timestamp2");
        m.timestamp3 = jsonObject.optLong("timestamp3");
        // optString gives an empty string for a missing key; example: no createdDate and a
        // resultTimestamp of 1000 yield a created date 1000 ms after the epoch.
        String created = jsonObject.optString("createdDate");
        m.createdDate = created.length() > 0 ? JsonUtils.dateFromRfc3339(created) : null;
        if (m.createdDate == null) {
            m.createdDate = new Date(m.resultTimestamp);
        }
        String modified = jsonObject.optString("modifiedDate");
        m.modifiedDate = modified.length() > 0 ? JsonUtils.dateFromRfc3339(modified) : null;
        if (m.modifiedDate == null) {
            // Without its own date the modified date is the very Date object of the created date.
            m.modifiedDate = m.createdDate;
        }
        JSONArray references = jsonObject.optJSONArray("objectReferences");
        if (references != null) {
            for (int i = 0; i < references.length(); i++) {
                String reference = references.optString(i);
                // Empty reference strings are dropped.
                if (reference.length() > 0) {
                    m.objectReferences.add(reference);
                }
            }
        }
        return m;
    }

    @Override
    public String toString() {
        // Shows only id, type, value, name and created date.
        return "DistanceMeasurement[id=" + id + ", type=" + resultType + ", value=" + resultValue + ", name=" + resultName
                + ", created=" + createdDate + "]";
    }
}
