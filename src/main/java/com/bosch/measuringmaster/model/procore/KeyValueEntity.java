package com.bosch.measuringmaster.model.procore;

/**
 * An id and a display name of a company, project or folder of the document server. The spinner
 * adapters show an entry by its name.
 */
public class KeyValueEntity {

    private String key;
    private String value;

    public KeyValueEntity() {
    }

    public KeyValueEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Spinner adapters display toString, so this returns the display name; it is null when no
        // value was set.
        return value;
    }
}
