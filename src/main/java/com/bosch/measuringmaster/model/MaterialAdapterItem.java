/*
 * Holds one entry for a list adapter: a name, an identifier, an optional preview bitmap, a
 * material area string, and flags for plan entries, section separators and selection. It can be
 * passed through Android Parcels, which write and read the fields in one fixed order, and through
 * Java serialization, which drops the bitmap because it is marked transient.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MaterialAdapterItem implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * transient keeps the bitmap out of Java serialization, so a deserialized item has a null
     * preview. The Parcel route does carry the bitmap.
     */
    private transient Bitmap previewImage;
    private String identifier;
    private boolean isPlan;
    private boolean isSectionSeperator;
    private boolean isSelected;
    private String materialArea;

    public MaterialAdapterItem() {

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Adding a field means
     * changing both methods together, or every later value is read into the wrong field. Each
     * boolean is stored as one byte, and any nonzero byte reads as true.
     */
    protected MaterialAdapterItem(Parcel in) {
        name = in.readString();
        identifier = in.readString();
        // Bitmap's class loader lets the parcel rebuild the bitmap, and a null written by
        // writeParcelable reads back as null.
        previewImage = in.readParcelable(Bitmap.class.getClassLoader());
        isPlan = in.readByte() != 0;
        isSectionSeperator = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        materialArea = in.readString();
    }

    /**
     * Parcelable requires this, so the framework can rebuild single items and arrays of items from
     * a parcel.
     */
    public static final Parcelable.Creator<MaterialAdapterItem> CREATOR = new Parcelable.Creator<MaterialAdapterItem>() {
        @Override
        public MaterialAdapterItem createFromParcel(Parcel in) {
            return new MaterialAdapterItem(in);
        }

        @Override
        public MaterialAdapterItem[] newArray(int size) {
            return new MaterialAdapterItem[size];
        }
    };

    public boolean isPlan() {
        return isPlan;
    }

    public void setIsPlan(boolean isPlan) {
        this.isPlan = isPlan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(Bitmap bitmap) {
        this.previewImage = bitmap;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isSectionSeperator() {
        return isSectionSeperator;
    }

    public void setSectionSeperator(boolean sectionSeperator) {
        isSectionSeperator = sectionSeperator;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as read by the Parcel constructor
        dest.writeString(name);
        dest.writeString(identifier);
        // flags are passed through to the bitmap's own parcel writing.
        dest.writeParcelable(previewImage, flags);
        dest.writeByte((byte) (isPlan ? 1 : 0));
        dest.writeByte((byte) (isSectionSeperator ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(materialArea);
    }

    public String getMaterialArea() {
        return materialArea;
    }

    public void setMaterialArea(String materialArea) {
        this.materialArea = materialArea;
    }
}
