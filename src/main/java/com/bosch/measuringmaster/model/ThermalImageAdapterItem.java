package com.bosch.measuringmaster.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A thermal image offered for import from the camera: its file name, its creation date and
 * whether the user has selected it.
 */
public class ThermalImageAdapterItem implements Serializable {

    /**
     * A fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private Date date;
    /**
     * Name and date are null until set; selected starts false.
     */
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
