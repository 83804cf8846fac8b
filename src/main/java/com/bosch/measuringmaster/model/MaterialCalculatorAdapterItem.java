/*
 * Holds one row for a material calculator list: a name, an identifier, a preview bitmap, an area
 * label and three flags for plan, section separator and selection. It can travel by Java
 * serialization or as an Android Parcelable. The Parcel constructor and writeToParcel must keep
 * the same field order. Android uses the CREATOR field to rebuild single items and arrays from a
 * parcel.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MaterialCalculatorAdapterItem implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Marked transient, so Java serialization drops the bitmap and a deserialized copy has it
     * null; only the Parcelable path carries it.
     */
    private transient Bitmap previewImage;
    private String identifier;
    private boolean isSectionSeperator;
    private boolean isPlan;
    private boolean isSelected;
    private String materialArea;

    public MaterialCalculatorAdapterItem() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, identifier, bitmap, area,
     * then the three flags. Changing one side without the other shifts every later value.
     */
    protected MaterialCalculatorAdapterItem(Parcel in) {
        super();
        this.name = in.readString();
        this.identifier = in.readString();
        this.previewImage = in.readParcelable(Bitmap.class.getClassLoader());
        this.materialArea = in.readString();
        // Flags travel as single bytes, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        this.isPlan = in.readByte() != 0;
        this.isSectionSeperator = in.readByte() != 0;
        this.isSelected = in.readByte() != 0;
    }

    public String getMaterialArea() {
        return this.materialArea;
    }

    public void setMaterialArea(String materialArea) {
        this.materialArea = materialArea;
    }

    public boolean isPlan() {
        return isPlan;
    }

    public void setIsPlan(boolean isPlan) {
        this.isPlan = isPlan;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getPreviewImage() {
        return this.previewImage;
    }

    public void setPreviewImage(Bitmap previewImage) {
        this.previewImage = previewImage;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isSectionSeperator() {
        return isSectionSeperator;
    }

    public void setSectionSeperator(boolean isSectionSeperator) {
        this.isSectionSeperator = isSectionSeperator;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        // Zero means no special objects, such as file descriptors, are flagged in the parcel
        // contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read by the Parcel constructor
        dest.writeString(this.name);
        dest.writeString(this.identifier);
        dest.writeParcelable(this.previewImage, flags);
        dest.writeString(this.materialArea);
        dest.writeByte((byte) (this.isPlan ? 1 : 0));
        dest.writeByte((byte) (this.isSectionSeperator ? 1 : 0));
        dest.writeByte((byte) (this.isSelected ? 1 : 0));
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling; newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<MaterialCalculatorAdapterItem> CREATOR = new Parcelable.Creator<MaterialCalculatorAdapterItem>() {
        public MaterialCalculatorAdapterItem createFromParcel(Parcel in) {
            return new MaterialCalculatorAdapterItem(in);
        }

        public MaterialCalculatorAdapterItem[] newArray(int size) {
            return new MaterialCalculatorAdapterItem[size];
        }
    };

}
