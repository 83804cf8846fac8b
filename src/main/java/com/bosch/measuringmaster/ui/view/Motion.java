/*
 * Immutable snapshot of a touch position and the time it was taken. A first sample has zero
 * distance and velocity. delta() creates a successor that stores its displacement, elapsed
 * milliseconds and velocity relative to the sample it was called on, so chained calls measure each
 * step.
 */
package com.bosch.measuringmaster.ui.view;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * View motion util
 */
public class Motion {

    /**
     * Uses screen coordinates instead of view-local ones; successors made by delta keep this
     * choice.
     */
    public static Motion raw(MotionEvent event) {
        return new Motion(event, true);
    }

    public final double x;
    public final double y;
    public final double distanceX;
    public final double distanceY;
    public final double distance;

    public final long timestamp;
    public final long duration;
    public final double velocityX;
    public final double velocityY;
    public final boolean isUsingRawCoordinates;

    public Motion(MotionEvent event) {
        this(event, false);
    }

    private Motion(MotionEvent event, boolean isUsingRawCoordinates) {
        this.isUsingRawCoordinates = isUsingRawCoordinates;
        this.x  = isUsingRawCoordinates ? event.getRawX() : event.getX();
        this.y  = isUsingRawCoordinates ? event.getRawY() : event.getY();
        this.distanceX = 0;
        this.distanceY = 0;
        this.distance  = 0;
        // Wall-clock time at construction, not the event's own time, so samples have millisecond
        // resolution.
        this.timestamp = SystemClock.elapsedRealtime();
        this.duration  = 0;
        this.velocityX = 0;
        this.velocityY = 0;
    }

    private Motion(Motion motion, MotionEvent event) {
        this.isUsingRawCoordinates = motion.isUsingRawCoordinates;
        this.x  = isUsingRawCoordinates ? event.getRawX() : event.getX();
        this.y  = isUsingRawCoordinates ? event.getRawY() : event.getY();
        this.distanceX = x - motion.x;
        this.distanceY = y - motion.y;
        this.distance  = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
        this.timestamp = SystemClock.elapsedRealtime();
        this.duration  = timestamp - motion.timestamp;
        // Converts milliseconds to seconds, so velocity is in pixels per second; for example 30 px
        // in 15 ms gives 2000. When duration is 0, the double division yields infinity or NaN.
        double      t  = duration * 1e-3;
        this.velocityX = distanceX / t;
        this.velocityY = distanceY / t;
    }

    public Motion delta(MotionEvent event) {
        return new Motion(this, event);
    }

    @Override
    public String toString() {
        // d is the duration in milliseconds.
        String format = "x:%.0f, y:%.0f, dX:%.0f, dY:%.0f, vX:%.2f, vY:%.2f, d:%d";
        return String.format(Locale.ENGLISH, format, x, y, distanceX, distanceY, velocityX, velocityY, duration);
    }

}
