/*
 * Read-only accessors for one tool's identity (address, names, serial numbers, service UUID) and
 * status flags such as charge, lock and connectability.
 */
package com.bosch.measuringmaster.bluetooth;

import java.util.UUID;

public interface MTDeviceParser {

	String getMacAddress();

	String getAdvertisingName();

	int getMainSupplyChargeState();

	String getDisplayName();

	String getSerialNr();

	String getBareToolNr();

	UUID getServiceUUID();

	boolean isELOWakeUpAllowed();

	boolean isToolLocked();

	boolean isBackupSupplyLow();

	boolean isConnectable();

}
