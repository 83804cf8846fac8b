package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * List entries from indexFrom to indexTo, both included. Payload: the two indices (1 byte each)
 * followed by one sync state per entry. The device answers a range that goes past its last entry
 * with the entries it has, down to none (indexTo below indexFrom).
 */
public class SyncListInputMessage implements MtMessage {

	/**
	 * One byte each on the wire, so 0 to 255.
	 */
	private int indexFrom;

	private int indexTo;

	/**
	 * Filled by the caller through getSyncContainers, which returns this list itself. It holds
	 * indexTo - indexFrom + 1 entries, for example 3..5 gives 3, and it stays empty when indexTo
	 * is below indexFrom.
	 */
	private final List<SyncInputMessage> syncContainers = new ArrayList<SyncInputMessage>();

	public int getIndexFrom() {
		return indexFrom;
	}

	public void setIndexFrom(int indexFrom) {
		this.indexFrom = indexFrom;
	}

	public int getIndexTo() {
		return indexTo;
	}

	public void setIndexTo(int indexTo) {
		this.indexTo = indexTo;
	}

	public List<SyncInputMessage> getSyncContainers() {
		return syncContainers;
	}

	@Override
	public String toString() {
		return "SyncListInputMessage[" + indexFrom + ".." + indexTo + ", " + syncContainers.size() + " entries]";
	}
}
