package com.bosch.measuringmaster.model;

/**
 * A row of the list of items (plans, sketches, walls, pictures) that a note or to-do can be
 * attached to.
 */
public class ToDoAttachModel {

    /**
     * Null until set.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
