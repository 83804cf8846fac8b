/*
 * Value holder for the totals shown in a material calculator overview: seven preformatted area
 * labels and seven counts of energy items, windows, doors and stairs, split by attached and
 * unattached walls. Values arrive through the single constructor, which takes all fourteen at
 * once, and can later be replaced one by one through the setters. No logic runs on them; the class
 * only stores and returns what it is given. It implements Serializable so the whole set can be
 * passed or stored as one object.
 */
package com.bosch.measuringmaster.model;

import java.io.Serializable;

public class MaterialCalculatorOverview implements Serializable {

    /**
     * The area fields are strings, so any number or unit formatting happens before they are stored
     * here; a null label is kept as given.
     */
    private String totalPlanAreaLabel;
    private String totalWallAreaPlanLabel;
    private String totalInteriorWallAreaLabel;
    private String totalExteriorWallAreaLabel;
    private String totalWallAreaLabel;
    private String totalAreaSide1Label;
    private String totalAreaSide2Label;
    /**
     * The attached group counts energy, window, door and stairs items; the unattached group has no
     * stairs count, so it has only three counts.
     */
    private int totalAttachedWallEnergyCount;
    private int totalAttachedWallWindowCount;
    private int totalAttachedWallDoorCount;
    private int totalAttachedWallStairsCount;
    private int totalUnattachedWallDoorCount;
    private int totalUnattachedWallEnergyCount;
    private int totalUnattachedWallWindowCount;

    /**
     * The unattached accessors come before the others but behave the same way: plain read and
     * write of one field.
     */
    public int getTotalUnattachedWallDoorCount() {
        return totalUnattachedWallDoorCount;
    }

    public void setTotalUnattachedWallDoorCount(int totalUnattachedWallDoorCount) {
        this.totalUnattachedWallDoorCount = totalUnattachedWallDoorCount;
    }

    public int getTotalUnattachedWallEnergyCount() {
        return totalUnattachedWallEnergyCount;
    }

    public void setTotalUnattachedWallEnergyCount(int totalUnattachedWallEnergyCount) {
        this.totalUnattachedWallEnergyCount = totalUnattachedWallEnergyCount;
    }

    public int getTotalUnattachedWallWindowCount() {
        return totalUnattachedWallWindowCount;
    }

    public void setTotalUnattachedWallWindowCount(int totalUnattachedWallWindowCount) {
        this.totalUnattachedWallWindowCount = totalUnattachedWallWindowCount;
    }

    /**
     * Getters return the stored value as is, so a label set to null reads back as null.
     */
    public String getTotalPlanAreaLabel() {
        return totalPlanAreaLabel;
    }

    public void setTotalPlanAreaLabel(String totalPlanAreaLabel) {
        this.totalPlanAreaLabel = totalPlanAreaLabel;
    }

    public String getTotalWallAreaPlanLabel() {
        return totalWallAreaPlanLabel;
    }

    public void setTotalWallAreaPlanLabel(String totalWallAreaPlanLabel) {
        this.totalWallAreaPlanLabel = totalWallAreaPlanLabel;
    }

    public String getTotalInteriorWallAreaLabel() {
        return totalInteriorWallAreaLabel;
    }

    public void setTotalInteriorWallAreaLabel(String totalInteriorWallAreaLabel) {
        this.totalInteriorWallAreaLabel = totalInteriorWallAreaLabel;
    }

    public String getTotalExteriorWallAreaLabel() {
        return totalExteriorWallAreaLabel;
    }

    public void setTotalExteriorWallAreaLabel(String totalExteriorWallAreaLabel) {
        this.totalExteriorWallAreaLabel = totalExteriorWallAreaLabel;
    }

    public String getTotalWallAreaLabel() {
        return totalWallAreaLabel;
    }

    public void setTotalWallAreaLabel(String totalWallAreaLabel) {
        this.totalWallAreaLabel = totalWallAreaLabel;
    }

    public String getTotalAreaSide1Label() {
        return totalAreaSide1Label;
    }

    public void setTotalAreaSide1Label(String totalAreaSide1Label) {
        this.totalAreaSide1Label = totalAreaSide1Label;
    }

    public String getTotalAreaSide2Label() {
        return totalAreaSide2Label;
    }

    public void setTotalAreaSide2Label(String totalAreaSide2Label) {
        this.totalAreaSide2Label = totalAreaSide2Label;
    }

    public int getTotalAttachedWallEnergyCount() {
        return totalAttachedWallEnergyCount;
    }

    public void setTotalAttachedWallEnergyCount(int totalAttachedWallEnergyCount) {
        this.totalAttachedWallEnergyCount = totalAttachedWallEnergyCount;
    }

    public int getTotalAttachedWallWindowCount() {
        return totalAttachedWallWindowCount;
    }

    public void setTotalAttachedWallWindowCount(int totalAttachedWallWindowCount) {
        this.totalAttachedWallWindowCount = totalAttachedWallWindowCount;
    }

    public int getTotalAttachedWallDoorCount() {
        return totalAttachedWallDoorCount;
    }

    public void setTotalAttachedWallDoorCount(int totalAttachedWallDoorCount) {
        this.totalAttachedWallDoorCount = totalAttachedWallDoorCount;
    }

    public int getTotalAttachedWallStairsCount() {
        return totalAttachedWallStairsCount;
    }

    public void setTotalAttachedWallStairsCount(int totalAttachedWallStairsCount) {
        this.totalAttachedWallStairsCount = totalAttachedWallStairsCount;
    }

    /**
     * Parameter order differs from field order. It takes four plan and wall area labels, then four
     * attached counts (energy, window, door, stairs), then the total wall area and the two side
     * labels, then the unattached counts as energy, window, door. Most neighbouring arguments
     * share a type, so swapping two of them still compiles, and callers must match this order
     * exactly.
     */
    public MaterialCalculatorOverview(String totalPlanAreaLabel, String totalWallAreaPlanLabel, String totalInteriorWallAreaLabel, String totalExteriorWallAreaLabel, int totalAttachedWallEnergyCount,
                                      int totalAttachedWallWindowCount, int totalAttachedWallDoorCount, int totalAttachedWallStairsCount, String totalWallAreaLabel, String totalAreaSide1Label,
                                      String totalAreaSide2Label, int totalUnattachedWallEnergyCount, int totalUnattachedWallWindowCount, int totalUnattachedWallDoorCount) {
        super();
        this.totalPlanAreaLabel = totalPlanAreaLabel;
        this.totalWallAreaPlanLabel = totalWallAreaPlanLabel;
        this.totalInteriorWallAreaLabel = totalInteriorWallAreaLabel;
        this.totalExteriorWallAreaLabel = totalExteriorWallAreaLabel;
        this.totalWallAreaLabel = totalWallAreaLabel;
        this.totalAreaSide1Label = totalAreaSide1Label;
        this.totalAreaSide2Label = totalAreaSide2Label;
        this.totalAttachedWallEnergyCount = totalAttachedWallEnergyCount;
        this.totalAttachedWallWindowCount = totalAttachedWallWindowCount;
        this.totalAttachedWallDoorCount = totalAttachedWallDoorCount;
        this.totalAttachedWallStairsCount = totalAttachedWallStairsCount;
        // Assignment order here does not matter, since each field takes the parameter of the same
        // name. The unattached door value comes from the last argument even though it is assigned
        // first.
        this.totalUnattachedWallDoorCount = totalUnattachedWallDoorCount;
        this.totalUnattachedWallEnergyCount = totalUnattachedWallEnergyCount;
        this.totalUnattachedWallWindowCount = totalUnattachedWallWindowCount;
    }

}
