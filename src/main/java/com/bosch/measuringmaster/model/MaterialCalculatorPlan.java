/*
 * Serializable record of one plan's material figures: a name, four area values kept as strings,
 * and counts of outlets, windows, doors and stairs. The full constructor fills everything. The
 * empty constructor leaves the name and areas null and every count 0. After that only the areas
 * and counts can be set, because the name has no setter.
 */
package com.bosch.measuringmaster.model;

import java.io.Serializable;

public class MaterialCalculatorPlan implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Areas start null rather than empty, so readers of a plan built with the empty constructor
     * must expect null.
     */
    private String floorArea = null;
    private String totalWallArea = null;
    private String wallAreaInterior = null;
    private String wallAreaExterior = null;
    private String planName;
    private int outlet_count;
    private int window_count;
    private int door_count;
    /**
     * The explicit 0 matches the default for an int field; the other counts also start at 0.
     */
    private int stair_count = 0;

    public String getPlanName() {
        return planName;
    }

    public String getFloorArea() {
        return floorArea;
    }

    public void setFloorArea(String floorArea) {
        this.floorArea = floorArea;
    }

    public String getTotalWallArea() {
        return totalWallArea;
    }

    public void setTotalWallArea(String totalWallArea) {
        this.totalWallArea = totalWallArea;
    }

    public String getWallAreaInterior() {
        return wallAreaInterior;
    }

    public void setWallAreaInterior(String wallAreaInterior) {
        this.wallAreaInterior = wallAreaInterior;
    }

    public String getWallAreaExterior() {
        return wallAreaExterior;
    }

    public void setWallAreaExterior(String wallAreaExterior) {
        this.wallAreaExterior = wallAreaExterior;
    }

    public MaterialCalculatorPlan() {
        super();
    }

    /**
     * Counts are taken as outlets, windows, doors, stairs, in that order. All four are ints, so a
     * swapped argument is not caught by the compiler.
     */
    public MaterialCalculatorPlan(String planName, String floorArea, String totalWallArea, String wallAreaInterior, String wallAreaExterior, int outlet_count, int window_count, int door_count, int stair_count) {
        super();
        this.planName = planName;
        this.floorArea = floorArea;
        this.totalWallArea = totalWallArea;
        this.wallAreaInterior = wallAreaInterior;
        this.wallAreaExterior = wallAreaExterior;
        this.outlet_count = outlet_count;
        this.window_count = window_count;
        this.door_count = door_count;
        this.stair_count = stair_count;
    }

    public int getOutlet_count() {
        return outlet_count;
    }

    public void setOutlet_count(int outlet_count) {
        this.outlet_count = outlet_count;
    }

    public int getDoor_count() {
        return door_count;
    }

    public void setDoor_count(int door_count) {
        this.door_count = door_count;
    }

    public int getWindow_count() {
        return window_count;
    }

    public void setWindow_count(int window_count) {
        this.window_count = window_count;
    }

    public int getStair_count() {
        return stair_count;
    }

    public void setStair_count(int stair_count) {
        this.stair_count = stair_count;
    }

}
