/*
 * Serializable record of one wall's figures: its name, the area of each side and the total as
 * strings, plus outlet, window and door counts. The name is final and is set only by the single
 * constructor, so every wall is created with all values at once. The areas and counts can be
 * changed afterwards.
 */
package com.bosch.measuringmaster.model;

import java.io.Serializable;

public class MaterialCalculatorWall implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String wallName;
    private String wallAreaSide1 = null;
    private String wallAreaSide2 = null;
    /**
     * The total is stored next to the two side values and is not derived from them here, so
     * setting a side leaves it unchanged.
     */
    private String totalWallArea = null;
    private int outlet_count;
    private int window_count = 0;
    private int door_count;

    public String getWallName() {
        return wallName;
    }

    public String getWallAreaSide1() {
        return wallAreaSide1;
    }

    public void setWallAreaSide1(String wallAreaSide1) {
        this.wallAreaSide1 = wallAreaSide1;
    }

    public String getWallAreaSide2() {
        return wallAreaSide2;
    }

    public void setWallAreaSide2(String wallAreaSide2) {
        this.wallAreaSide2 = wallAreaSide2;
    }

    public String getTotalWallArea() {
        return totalWallArea;
    }

    public void setTotalWallArea(String totalWallArea) {
        this.totalWallArea = totalWallArea;
    }

    /**
     * Counts follow outlet, window, door order, all ints, so callers must match the argument
     * order.
     */
    public MaterialCalculatorWall(String wallName, String wallAreaSide1, String wallAreaSide2, String totalWallArea, int outlet_count, int window_count, int door_count) {
        super();
        this.wallName = wallName;
        this.wallAreaSide1 = wallAreaSide1;
        this.wallAreaSide2 = wallAreaSide2;
        this.totalWallArea = totalWallArea;
        this.outlet_count = outlet_count;
        this.window_count = window_count;
        this.door_count = door_count;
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

}
