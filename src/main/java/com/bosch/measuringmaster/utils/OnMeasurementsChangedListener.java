package com.bosch.measuringmaster.utils;

import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;

/**
 * Implemented by anything that must react when the set of measurements changes.
 */
public interface OnMeasurementsChangedListener {
    /**
     * onMeasurementsChanged is called when the measurements dataset has changed.
     *
     * @param sender Measurements data sender.
     */
    public void onMeasurementsChanged(final MeasurementManagerImpl sender);
}
