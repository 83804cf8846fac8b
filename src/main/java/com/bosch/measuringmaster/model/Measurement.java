package com.bosch.measuringmaster.model;

import java.io.Serializable;

/**
 * A measurement listed on a rendered PDF page.
 */
public class Measurement implements Serializable {

    /**
     * A fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;
}
