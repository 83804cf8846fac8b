package com.bosch.mtprotocol.linelaser.message.GCLDevInfo;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks a line laser for one part of its device information, chosen by the sub command.
 */
public class GCLDevInfoOutputMessage implements MtMessage {

	/**
	 * Defaults to 0. Which part each value selects is up to the device.
	 */
	private int subCommand;

	public int getSubCommand() {
		return subCommand;
	}

	public void setSubCommand(int subCommand) {
		this.subCommand = subCommand;
	}

	@Override
	public String toString() {
		return "GCLDevInfoOutputMessage[subCommand=" + subCommand + "]";
	}
}
