/*
 * Describes one row of an item calculator: a name, a width and height kept as text, a numeric
 * quantity and area, and a list position. Rows are created blank through newInstance or loaded
 * with fromJSON, and are saved with toJSON. compareTo and the position comparator order rows by
 * position. The width and height getters return an empty string instead of null.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCalculator implements Comparable<ItemCalculator> {

    private String identifier;
    private String name;
    private String width;
    private String height;
    private double quantity;
    private double itemArea;
    /**
     * Boxed, so it can be null until set. compareTo and the comparator call compareTo on it, so
     * both rows being compared need a position.
     */
    private Integer position;

    public static final int DEFAULT_QUANTITY = 1;

    /**
     * Gives the row a fresh identifier and quantity 1. name, width, height and position stay null,
     * and itemArea stays 0.
     */
    public ItemCalculator() {
        identifier = JsonUtils.createIdentifier();
        quantity = DEFAULT_QUANTITY;
    }

    /**
     * Stores values exactly as given, with no defaults. For example, a null width stays null in
     * the field and reads back as "" only through getWidth.
     */
    public ItemCalculator(String identifier, String name, String width, String height, double quantity, double itemArea, Integer position) {
        this.identifier = identifier;
        this.name = name;
        this.width = width;
        this.height = height;
        this.quantity = quantity;
        this.itemArea = itemArea;
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position){
        this.position = position;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setItemArea(double itemArea) {
        this.itemArea = itemArea;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null and empty both come back as "", so callers do not need a null check. toJSON reads the
     * raw field instead.
     */
    public String getWidth() {
        if(width != null && width.length() > 0) {
            return width;
        }
        return "";
    }

    /**
     * The null check is on the argument. A null argument stores "", and any other value is stored
     * as given.
     */
    public void setWidth(String width) {
        if(width != null) {
            this.width = width;
        } else {
            this.width = "";
        }
    }

    public String getHeight() {
        if(height != null && height.length() > 0) {
            return height;
        }
        return "";
    }

    public void setHeight(String height) {
        if(height != null) {
            this.height = height;
        } else {
            this.height = "";
        }
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Matching uses exact double equality, so any value other than the listed ones, including
     * nearby values, is stored unchanged.
     */
    public void setQuantity(double quantity) {
        // a few specific incoming values are replaced by fixed substitutes
        if(quantity == 2.131558933E9) {
            this.quantity = 2.131559133E9;
        } else if(quantity == 2.131558948E9) {
            this.quantity = 2.131559134E9;
        } else if(quantity == 2.131558777E9) {
            this.quantity = 2.131559131E9;
        } else if(quantity == 2.131559109E9) {
            this.quantity = 2.131559137E9;
        } else if(quantity == 2.13155872E9) {
            this.quantity = 2.13155913E9;
        } else {
            this.quantity = quantity;
        }
    }

    /**
     * Returns null for null input or a missing identifier. Every other key is optional: absent
     * quantity or itemArea becomes NaN, replacing the constructor's quantity of 1, and absent
     * position becomes 0.
     */
    public static ItemCalculator fromJSON(JSONObject jsonItemCalculator) {
        ItemCalculator itemCalculator = null;
        if(jsonItemCalculator == null) {
            return itemCalculator;
        }
        try {
            itemCalculator = new ItemCalculator();
            itemCalculator.identifier = jsonItemCalculator.getString("identifier");
            itemCalculator.name = jsonItemCalculator.optString("name");
            itemCalculator.width = jsonItemCalculator.optString("width");
            itemCalculator.height = jsonItemCalculator.optString("height");
            itemCalculator.quantity = jsonItemCalculator.optDouble("quantity");
            itemCalculator.itemArea = jsonItemCalculator.optDouble("itemArea");
            itemCalculator.position = jsonItemCalculator.optInt("position");

        } catch (JSONException ex) {
            Log.e("ItemCalculator ", "JSONException ", ex);
            return null;
        }
        return itemCalculator;
    }

    /**
     * A null field passed to put removes that key, so fromJSON later reads its default. A NaN
     * quantity or itemArea makes put throw, so the exception is logged and the keys after it are
     * left out.
     */
    public JSONObject toJSON() {
        JSONObject jsonItemCalculator = new JSONObject();
        try {
            jsonItemCalculator.put("identifier", identifier);
            jsonItemCalculator.put("name", name);
            jsonItemCalculator.put("width", width);
            jsonItemCalculator.put("height", height);
            jsonItemCalculator.put("quantity", quantity);
            jsonItemCalculator.put("itemArea", itemArea);
            jsonItemCalculator.put("position", position);
            System.out.println("Saving position:" + position);
        } catch (JSONException ex) {
            Log.e("ItemCalculator ", "JSONException ", ex);
        }
        return jsonItemCalculator;
    }

    /**
     * The width and height setters are passed "", so both become "".
     */
    public static ItemCalculator newInstance(String itemName) {

        ItemCalculator itemCalculator = new ItemCalculator();
        // Set Default values
        itemCalculator.setName(itemName);
        itemCalculator.setWidth("");
        itemCalculator.setHeight("");

        return itemCalculator;
    }

    public static final int SORT_BY_POSITION = 1;

    /**
     * Positive sortOrder keeps ascending position, and negative reverses it. Any other absolute
     * value compares as 0. For example, positions 2 and 5 with sortOrder -1 give -1 * -1 = 1, so 5
     * comes first. The sign factor here is the reverse of the one in HighlighterModel's
     * comparator.
     */
    public static Comparator<ItemCalculator> getComparator(final int sortOrder) {
        return new Comparator<ItemCalculator>() {
            @Override
            public int compare(
                    ItemCalculator itemCalculator1,
                    ItemCalculator itemCalculator2) {
                int mapComparisonResult = 0;
                int ordering = Math.abs(sortOrder);
                switch (ordering) {
                    case SORT_BY_POSITION:
                        mapComparisonResult = itemCalculator1.position.compareTo(itemCalculator2.position);
                        break;
                }

                return (sortOrder > 0 ? 1 : -1) * mapComparisonResult;
            }
        };
    }

    @Override
    public int compareTo(ItemCalculator itemCalculator) {
        // A null argument ranks this row after it by returning 1. This row's own position must be
        // non-null.
        return itemCalculator != null ? this.position.compareTo(itemCalculator.getPosition()) : 1;
    }

}
