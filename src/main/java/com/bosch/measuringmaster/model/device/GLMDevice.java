package com.bosch.measuringmaster.model.device;

import java.io.Serializable;
import java.util.Date;

/**
 * A connected laser distance meter. Its id is taken from the MAC address, so the same device keeps
 * its id over connections. The birth date is the moment the device was switched on; list entries
 * give their time in seconds after it.
 */
public class GLMDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String macAddress;
    private Date birthDate;

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Also sets the id: the 48 bits of the address as a number, e.g. 00:11:22:AA:BB:CC gives
     * 0x001122AABBCC.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        // A null address also clears the id.
        this.id = macAddress != null ? idFromAddress(macAddress) : null;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    private static Long idFromAddress(String macAddress) {
        // Accepts both ':' and '-' separators.
        String hex = macAddress.replace(":", "").replace("-", "");
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            // Non-hex text, or hex too long for a long, falls back to the string hash, which is
            // the same on every run.
            return (long) macAddress.hashCode();
        }
    }
}
