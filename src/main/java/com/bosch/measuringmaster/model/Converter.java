/*
 * Contract for one length unit: it scales values to and from millimetres and supplies the unit's
 * labels, resource id and factor; Conversion implements it with a single factor.
 */
package com.bosch.measuringmaster.model;

import android.content.Context;

public interface Converter {

    double fromValue(double input);

    double fromMillimeter(double input, int decimalSeperator );

    double toValue(double input, int decimalSeperator);

    double toMillimeter(double input, int decimalSeperator);

    int getResourceId();

    String getShortName(Context context);

    String getDisplayName(Context context);

    double getFactor();

    String name();

}
