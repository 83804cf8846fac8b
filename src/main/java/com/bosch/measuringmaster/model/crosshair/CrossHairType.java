/*
 * Kinds of content a crosshair can carry.
 */
package com.bosch.measuringmaster.model.crosshair;

public enum CrossHairType
{
    None,

    Text,

    Image;

    /**
     * Linear search by ordinal; 2 gives Image, and any value outside 0 to 2 gives None.
     */
    public static CrossHairType fromOrdinal(int ordinal)
    {
        for (CrossHairType value : CrossHairType.values())
        {
            if (value.ordinal() == ordinal)
            {
                return value;
            }
        }
        return None;
    }
}
