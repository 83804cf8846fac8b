/*
 * Boxes each int into a new Integer array of equal length; null input returns null, and an empty
 * array returns an empty one.
 */
package com.bosch.measuringmaster.utils;

public class ArrayUtils {

    public static Integer[] toObject(int[] intArray) {

        if(intArray == null){
            return null;
        }

        final Integer[] integers = new Integer[intArray.length];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = intArray[i];
        }
        return integers;
    }
}
