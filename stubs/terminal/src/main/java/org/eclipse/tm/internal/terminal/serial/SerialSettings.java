/*
 * Stand-in for the old serial terminal (view and serial connector), which no registry serves;
 * built on the served terminal control (org.eclipse.tm.terminal.control).
 */
package org.eclipse.tm.internal.terminal.serial;

import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;

/**
 * The serial port and baud rate of a serial terminal.
 */
public class SerialSettings {
	private static final String SERIAL_PORT = "SerialPort";
	private static final String BAUD_RATE = "BaudRate";

	private String serialPort;
	private String baudRate;

	public String getSerialPort() {
		return serialPort;
	}

	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	public String getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}

	/**
	 * Reads the settings; absent ones take their defaults.
	 */
	public void load(ISettingsStore store) {
		serialPort = store.get(SERIAL_PORT, "COM1");
		baudRate = store.get(BAUD_RATE, "115200");
	}

	public void save(ISettingsStore store) {
		store.put(SERIAL_PORT, serialPort);
		store.put(BAUD_RATE, baudRate);
	}
}
