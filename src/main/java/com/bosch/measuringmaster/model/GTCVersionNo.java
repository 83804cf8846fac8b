/*
 * Holds a four-byte version number (main, sub and bugfix release plus an unused byte) in public
 * fields with matching accessors and a toString for logs.
 */
package com.bosch.measuringmaster.model;

public class GTCVersionNo {
    /**
     * Java bytes are signed, so a release number above 127 reads as negative; for example, 200
     * reads as -56 unless masked with 0xFF.
     */
    public byte ui8Main; /*!< Main release. */
    public byte ui8Sub; /*!< Sub release. */
    public byte ui8Bug; /*!< Bugfix release. */
    public byte ui8Dummy; /*!< Dummy - unused. */

    public byte getUi8Main() {
        return ui8Main;
    }

    public void setUi8Main(byte ui8Main) {
        this.ui8Main = ui8Main;
    }

    public byte getUi8Sub() {
        return ui8Sub;
    }

    public void setUi8Sub(byte ui8Sub) {
        this.ui8Sub = ui8Sub;
    }

    public byte getUi8Bug() {
        return ui8Bug;
    }

    public void setUi8Bug(byte ui8Bug) {
        this.ui8Bug = ui8Bug;
    }

    public byte getUi8Dummy() {
        return ui8Dummy;
    }

    public void setUi8Dummy(byte ui8Dummy) {
        this.ui8Dummy = ui8Dummy;
    }

    @Override
    public String toString() {
        return "GTCVersionNo{" +
                "ui8Main=" + ui8Main +
                ", ui8Sub=" + ui8Sub +
                ", ui8Bug=" + ui8Bug +
                ", ui8Dummy=" + ui8Dummy +
                '}';
    }
}
