package com.bosch.measuringmaster.utils;

/**
 * Utility methods for operating on objects.
 */
public class Objects {

    /**
     * Determines whether or not two objects are the same (via equals).
     *
     * @param a One object
     * @param b The other object
     * @return {@code true} if a.equals(b) or if both a and b are null
     */
    public static boolean equals(Object a, Object b) {
        // Returns true when both are null. When only b is null, the result depends on
        // a.equals(null).
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Returns the first non-{@code null} argument, or {@code null} if all
     * arguments are null.
     *
     * @param options Candidate objects
     * @return The first non-null option, otherwise null
     */
    @SafeVarargs
    public static <T> T coalesce(T... options) {
        // Returns null when no options are given or all of them are null. Passing a null array
        // itself throws NullPointerException.
        for (T object : options) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

}
