/*
 * Groups item calculator rows under a name, with a quantity label, a user-entered quantity, a
 * total area, a display position and an open flag. newInstance builds a blank group holding one
 * empty row, and fromJSON and toJSON round-trip the group with its rows nested under the items
 * key. getQuantity falls back to a string resource when the stored label is empty, which needs the
 * app's current activity. Groups order by groupPosition through compareTo, while the comparator
 * from getComparator leaves the order unchanged.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCalculatorGroup implements Comparable<ItemCalculatorGroup> {

    private boolean isGroupOpen;
    private String identifier;
    private String groupName;
    private String quantity;
    private double groupArea;

    /**
     * Created empty by the no-argument constructor. The seven-argument constructor leaves it null,
     * so it must be set before rows are read or added.
     */
    private List<ItemCalculator> itemCalculators;
    private Integer groupPosition;
    private String user_defined_quanity;

    public Integer getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(Integer groupPosition) {
        this.groupPosition = groupPosition;
    }


    public ItemCalculatorGroup() {
        identifier = JsonUtils.createIdentifier();
        itemCalculators = new ArrayList<>();
    }

    /**
     * Leaves itemCalculators null and isGroupOpen false.
     */
    public ItemCalculatorGroup(String identifier, String name, String quanity, String user_defined_quanity, double itemArea, String itemCalculators, Integer groupPosition) {
        this.identifier = identifier;
        this.groupName = name;
        this.quantity = quanity;
        this.user_defined_quanity = user_defined_quanity;
        this.groupArea = itemArea;
        this.groupPosition = groupPosition;
    }

    public void setGroupOpen(boolean closed) {
        isGroupOpen = closed;
    }

    public boolean isGroupOpen() {
        return isGroupOpen;
    }


    public double getGroupArea() {
        return groupArea;
    }

    public void setGroupArea(double groupArea) {
        this.groupArea = groupArea;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getGroupName() {
        return groupName;
    }


    /**
     * Needs a non-null quantity, because equals is called on it. An empty value is replaced by the
     * R.string.qty resource, read through MeasuringMasterApp.getActivity(), which must return an
     * activity at that point.
     */
    public String getQuantity() {
        if (!quantity.equals("")) {
            return quantity;
        } else {
            return MeasuringMasterApp.getActivity().getResources().getString(R.string.qty);
        }
    }




    public String getUserDefinedQuantity() {
        return user_defined_quanity;
    }

    public void setGroupName(String name) {
        this.groupName = name;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }


    public void setUserDefinedQuantity(String user_defined_quanity) {
        this.user_defined_quanity = user_defined_quanity;
    }


    public List<ItemCalculator> getItemCalculators() {
        return itemCalculators;
    }

    public void setItemCalculators(List<ItemCalculator> itemCalculators) {
        this.itemCalculators = itemCalculators;
    }


    /**
     * identifier is the only required key, and a missing one makes the whole result null. Other
     * keys fall back to optX defaults: false, empty strings, NaN area and position 0. Each items
     * entry is passed to ItemCalculator.fromJSON, and its result is appended in array order.
     */
    public static ItemCalculatorGroup fromJSON(JSONObject jsonItemCalculatorGroup) {
        ItemCalculatorGroup itemCalculator = null;
        if(jsonItemCalculatorGroup == null) {
            return itemCalculator;
        }
        try {
            itemCalculator = new ItemCalculatorGroup();
            itemCalculator.identifier = jsonItemCalculatorGroup.getString("identifier");
            itemCalculator.isGroupOpen = jsonItemCalculatorGroup.optBoolean("isGroupOpen");
            itemCalculator.groupName = jsonItemCalculatorGroup.optString("groupName");
            itemCalculator.quantity = jsonItemCalculatorGroup.optString("quantity");
            itemCalculator.user_defined_quanity = jsonItemCalculatorGroup.optString("user_defined_quanity");
            itemCalculator.groupArea = jsonItemCalculatorGroup.optDouble("groupArea");
            itemCalculator.groupPosition = jsonItemCalculatorGroup.optInt("groupPosition");
            JSONArray jsonItemCalculators = jsonItemCalculatorGroup.optJSONArray("items");
            ItemCalculator itemCalculatorModel;
            if (jsonItemCalculators != null) {
                for (int i = 0; i < jsonItemCalculators.length(); i++) {
                    itemCalculatorModel = ItemCalculator.fromJSON(jsonItemCalculators.optJSONObject(i));
                    itemCalculator.itemCalculators.add(itemCalculatorModel);
                }
            }
        } catch (JSONException ex) {
            Log.e("ItemCalculatorGroup ", "JSONException ", ex);
            return null;
        }
        return itemCalculator;
    }

    /**
     * Items are written only for a non-empty list, so a null list and an empty list both save
     * without an items key, and fromJSON restores both as an empty list. A NaN groupArea makes put
     * throw, so the exception is logged and the keys after it are left out.
     */
    public JSONObject toJSON() {
        JSONObject jsonItemCalculatorGroup = new JSONObject();
        try {
            jsonItemCalculatorGroup.put("identifier", identifier);
            jsonItemCalculatorGroup.put("isGroupOpen", isGroupOpen);
            jsonItemCalculatorGroup.put("groupName", groupName);
            jsonItemCalculatorGroup.put("quantity", quantity);
            jsonItemCalculatorGroup.put("user_defined_quanity", user_defined_quanity);
            jsonItemCalculatorGroup.put("groupArea", groupArea);
            jsonItemCalculatorGroup.put("groupPosition", groupPosition);
            if (itemCalculators != null && itemCalculators.size() > 0) {
                JSONArray jsonItemCalculatorGroups = new JSONArray();
                for (ItemCalculator model : itemCalculators) {
                    jsonItemCalculatorGroups.put(model.toJSON());
                }
                jsonItemCalculatorGroup.put("items", jsonItemCalculatorGroups);

            }
        } catch (JSONException ex) {
            Log.e("ItemCalculatorGroup ", "JSONException ", ex);
        }

        return jsonItemCalculatorGroup;
    }

    /**
     * Produces a blank group with an empty name, quantity label "Qty", an empty user quantity,
     * zero area and one blank row at index 0, keeping the identifier from the constructor.
     */
    public static ItemCalculatorGroup newInstance(String groupName) {
        ItemCalculatorGroup itemCalculatorGroup = null;

        itemCalculatorGroup = new ItemCalculatorGroup();


        itemCalculatorGroup.setGroupName("");
        itemCalculatorGroup.setQuantity("Qty");
        itemCalculatorGroup.setUserDefinedQuantity("");
        itemCalculatorGroup.setGroupArea(0);
        itemCalculatorGroup.setIdentifier(itemCalculatorGroup.getIdentifier());

        ItemCalculator itemCalculator = ItemCalculator.newInstance("");
        List<ItemCalculator> itemCalculatorList = new ArrayList<>();
        itemCalculatorList.add(0, itemCalculator);

        itemCalculatorGroup.setItemCalculators(itemCalculatorList);

        return itemCalculatorGroup;
    }


    public static final int SORT_BY_POSITION = 1;

    /**
     * Sorting a list with this comparator keeps the list in its current order, because Java's list
     * sort is stable.
     */
    public static Comparator<ItemCalculatorGroup> getComparator(final int sortOrder) {
        return new Comparator<ItemCalculatorGroup>() {
            @Override
            public int compare(
                    ItemCalculatorGroup itemCalculator1,
                    ItemCalculatorGroup itemCalculator2) {
                // groups are never reordered: the result is always 0
                int mapComparisonResult = 0;
                int ordering = Math.abs(sortOrder);
                switch (ordering) {
                    case SORT_BY_POSITION:
                        break;
                }

                return (sortOrder > 0 ? 1 : -1) * mapComparisonResult;
            }
        };
    }


    @Override
    public int compareTo(ItemCalculatorGroup itemCalculatorGroup) {
        // A null argument ranks this group after it. This group's groupPosition must be non-null,
        // and fromJSON ensures that by defaulting it to 0.
        return itemCalculatorGroup != null ? this.groupPosition.compareTo(itemCalculatorGroup.getGroupPosition()) : 1;
    }
}
