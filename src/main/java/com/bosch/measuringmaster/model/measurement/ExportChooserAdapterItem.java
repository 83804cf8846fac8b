/*
 * Serializable holder for one row's state: a name, an identifier and a created date kept as text,
 * plus four flags marking the row as a plan, a section separator, selected, or offering
 * choose-all. Each accessor stores or returns its field directly with no checks, so nulls and any
 * mix of flags are kept as given.
 */
package com.bosch.measuringmaster.model.measurement;

import java.io.Serializable;

public class ExportChooserAdapterItem implements Serializable {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String identifier;
    /**
     * Kept as a String, so no parsing or format check happens when it is set.
     */
    private String createdDate;

    private boolean isPlan;
    private boolean isSectionSeperator;
    private boolean isSelected;
    private boolean chooseAllEnabled;

    public boolean isChooseAllEnabled() {
        return chooseAllEnabled;
    }

    public void setChooseAllEnabled(boolean chooseAllEnabled) {
        this.chooseAllEnabled = chooseAllEnabled;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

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

    public String getIdentifier() {
        return identifier;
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

}
