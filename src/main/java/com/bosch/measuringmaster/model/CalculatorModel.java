/*
 * Holds one saved calculator: its identity, name, dates and flags, plus a list of item calculator
 * groups, and converts it to and from a JSONObject. New models come from newInstance, which stamps
 * both dates with the current time, or from fromJSON, which rebuilds the groups from the "groups"
 * array. toJSON writes the keys fromJSON reads. Groups are tracked in two lists, the group objects
 * and their identifiers; addCalculatorGroup updates both, while each setter changes only one.
 * getComparator and compareTo order models by name or by date.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.utils.JsonUtils;
import com.pdfjet.Font;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorModel implements Comparable<CalculatorModel>
{

    /**
     * toJSON always writes this value, and fromJSON forces it onto every model it reads, whatever
     * version was stored.
     */
    private static final int CONST_CALCULATOR_DATA_VERSION = 1;
    private String identifier;
    private String projectIdentifier;
    private String name;
    private int version;
    /**
     * addCalculatorGroup appends to this list and skips identifiers already present; neither
     * toJSON nor fromJSON reads or writes it.
     */
    private List<String> itemCalculatorGroupIdentifiers;
    private List<ItemCalculatorGroup> itemCalculatorGroups;
    private Date createdDate;
    private Date modifiedDate;
    private boolean modified;
    private boolean isDeleted;
    /**
     * Kept in memory only: toJSON writes neither this field nor thermalHeader, projectIdentifier
     * or isDeleted.
     */
    private int pdfPageCounter;
    private Font thermalHeader;


    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Gives each model a fresh identifier and empty lists; fromJSON then overwrites the identifier
     * with the stored one.
     */
    private CalculatorModel()
    {
        identifier = JsonUtils.createIdentifier();
        itemCalculatorGroupIdentifiers = new ArrayList<String>();
        itemCalculatorGroups = new ArrayList<>();
    }

    public int getPdfPageCounter() {
        return pdfPageCounter;
    }

    public void setPdfPageCounter(int pdfPageCounter) {
        this.pdfPageCounter = pdfPageCounter;
    }

    public Font getThermalHeader() {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader) {
        this.thermalHeader = thermalHeader;
    }

    public void setCreatedDate(Date date)
    {
        createdDate = date;
    }

    public List<ItemCalculatorGroup> getItemCalculatorGroups()
    {
        return itemCalculatorGroups;
    }

    public void setItemCalculatorGroups(List<ItemCalculatorGroup> items)
    {
        // Fills the existing list rather than replacing it, so callers holding the list from
        // getItemCalculatorGroups see the new content; a null argument makes addAll throw.
        itemCalculatorGroups.clear();
        itemCalculatorGroups.addAll(items);
    }

    public List<String> getCalculatorGroupIdentifiers()
    {
        return itemCalculatorGroupIdentifiers;
    }

    public void setCalculatorGroupIdentifiers(List<String> measurementIdentifiers)
    {
        // Stores the caller's list itself, so later changes made by either side are shared.
        itemCalculatorGroupIdentifiers = measurementIdentifiers;
    }


    public static CalculatorModel fromJSON(JSONObject json, float version)
    {
        if (json == null)
        {
            return null;
        }

        try
        {
            CalculatorModel calculatorModel = new CalculatorModel();

            // getString throws JSONException when the key is missing, which reaches the catch and
            // yields null.
            calculatorModel.identifier = json.getString("identifier");
            // The stored version, or 1 if it is absent, is replaced by the constant a few lines
            // below.
            calculatorModel.setVersion(json.optInt("version", CONST_CALCULATOR_DATA_VERSION));
            calculatorModel.name = json.optString("name");
            calculatorModel.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));

            calculatorModel.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            calculatorModel.setModifiedDate(calculatorModel.modifiedDate);
            calculatorModel.setVersion(CONST_CALCULATOR_DATA_VERSION);

            JSONArray itemCalculatorGroupJSONArray = json.optJSONArray("groups");

            if (itemCalculatorGroupJSONArray != null) {

                for (int i = 0; i < itemCalculatorGroupJSONArray.length(); i++) {
                    // optJSONObject gives null for an entry that is not an object; whatever
                    // ItemCalculatorGroup.fromJSON returns is added as it is.
                    ItemCalculatorGroup itemCalculatorGroup = ItemCalculatorGroup.fromJSON(itemCalculatorGroupJSONArray.optJSONObject(i));
                    calculatorModel.itemCalculatorGroups.add(itemCalculatorGroup);
                }
            }
            return calculatorModel;


        }
        catch (JSONException e)
        {
            // Any JSONException discards the partly built model.
            Log.e("CalculatorModel ", "JSONException ", e);
            return null;
        }

    }

    public JSONObject toJSON()
    {

        JSONObject json = new JSONObject();
        try
        {
            json.put("version", CONST_CALCULATOR_DATA_VERSION);
            json.put("identifier", identifier);
            json.put("name", name);
            json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

            // The "groups" key is left out when there are no groups, so reading the result back
            // starts with an empty list.
            if(itemCalculatorGroups != null && itemCalculatorGroups.size()>0) {

                JSONArray measurementIdentifiers = new JSONArray();

                for (ItemCalculatorGroup icg : itemCalculatorGroups) {
                    measurementIdentifiers.put(icg.toJSON());
                }

                json.put("groups", measurementIdentifiers);
            }



        }
        catch (JSONException e)
        {
            // The error is only logged; the object is still returned with whatever keys were put
            // before the failure.
            Log.e("CalculatorModel ", "JSONException ", e);
        }
        return json;
    }

    public void setProjectIdentifier(String projectIdentifier)
    {
        this.projectIdentifier = projectIdentifier;
    }

    public String getProjectIdentifier()
    {
        return this.projectIdentifier;
    }

    public static CalculatorModel newInstance(String name)
    {
        CalculatorModel calculatorModel = new CalculatorModel();
        calculatorModel.setName(name);
        calculatorModel.setIdentifier(calculatorModel.getIdentifier());
        // setModified(true) stamps modifiedDate with the current time, and the next line copies it
        // into createdDate, so a new model starts with equal dates.
        calculatorModel.setModified(true);
        calculatorModel.setCreatedDate(calculatorModel.getModifiedDate());
        return calculatorModel;
    }

    /**
     * Returns the index the group received, or the current size when the group is null or already
     * present by equals. For example, with three groups a new one returns 3 and the list grows to
     * four, while a repeat also returns 3 and changes nothing. The identifier is appended only if
     * it is not already listed.
     */
    public int addCalculatorGroup(ItemCalculatorGroup in) {
        int i = itemCalculatorGroups.size();
        if (in != null && !this.getItemCalculatorGroups().contains(in)) {
            i = itemCalculatorGroups.size();
            itemCalculatorGroups.add(in);
            String itemCGIdentifier = in.getIdentifier();
            if (!itemCalculatorGroupIdentifiers.contains(itemCGIdentifier)) {
                itemCalculatorGroupIdentifiers.add(itemCGIdentifier);
            }
        }

        return i;
    }


    /**
     * Takes every scalar field as given; no identifier is generated, and both group lists start
     * empty.
     */
    public CalculatorModel(String identifier, String projectIdentifier, String name, Date createdDate, Date modifiedDate, int version, boolean modified, boolean isDeleted)
    {
        this.identifier = identifier;
        this.projectIdentifier = projectIdentifier;
        this.name = name;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.setVersion(version);
        this.modified = modified;
        this.isDeleted = isDeleted;
        this.itemCalculatorGroupIdentifiers = new ArrayList<String>();
        this.itemCalculatorGroups = new ArrayList<>();
    }

    public void setModifiedDate(Date date)
    {
        modifiedDate = date;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Passing true also stamps modifiedDate with the current time; passing false keeps the old
     * date.
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;
        if (modified)
        {
            modifiedDate = new Date();
        }
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public Date getModifiedDate()
    {
        return modifiedDate;
    }

    public String getName()
    {
        return name;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public boolean isModified()
    {
        return modified;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }


    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    /**
     * The absolute value of sortOrder picks the key and its sign picks the direction: a positive
     * value sorts descending on every key (names in reverse order, newest first), and a negative
     * one sorts ascending. For example, with -1, comparing names "A" and "B" gives 1 times a
     * negative number, so "A" comes first. Unknown keys compare equal, and null names or dates
     * throw.
     */
    public static Comparator<CalculatorModel> getComparator(final int sortOrder)
    {
        return new Comparator<CalculatorModel>()
        {

            @Override
            public int compare(CalculatorModel a, CalculatorModel b)
            {
                switch (Math.abs(sortOrder))
                {
                    case SORT_BY_NAME:
                        return (sortOrder > 0 ? -1 : 1) * a.name.compareTo(b.name);
                    case SORT_BY_CREATED:
                        return (sortOrder > 0 ? 1 : -1) * b.createdDate.compareTo(a.createdDate);
                    case SORT_BY_MODIFIED:
                        return (sortOrder > 0 ? -1 : 1) * a.modifiedDate.compareTo(b.modifiedDate);
                    default:
                        return 0;
                }

            }
        };
    }

    /**
     * A null argument counts as smaller. Otherwise models follow String.compareTo on the name,
     * which is case-sensitive and throws if this model's name is null.
     */
    @Override
    public int compareTo(CalculatorModel another)
    {
        if (another == null)
        {
            return 1;
        }
        return name.compareTo(another.name);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
