package com.ralvelor.bsn.service.serial;

import java.io.IOException;

/**
 * Shares the serial ports between their users: the programmer jobs, the device dialogs and the
 * serial terminals. A port has at most one owner at a time.
 */
public interface ISerialService {

	/**
	 * @return the current claim on the port, or null when the port is free.
	 */
	IComPort getCurrentOwner(String port);

	/**
	 * Claims a port for the listener (null allowed). A port that another owner holds is asked for
	 * through that owner's listener.
	 *
	 * @throws IOException when the port can't be had.
	 */
	IComPort claimPort(String port, IComPortListener listener) throws IOException;

	/**
	 * Gives up a claim.
	 */
	void releasePort(IComPort port);

	/**
	 * A claim on a port.
	 */
	interface IComPort {
		String getName();

		IComPortListener getListener();
	}

	/**
	 * Told when another user wants the port the listener holds.
	 */
	interface IComPortListener {
		/**
		 * @return true to hand the port over; it comes back through {@link #returnPort(String)}.
		 */
		boolean requestPort(String port);

		void returnPort(String port);
	}
}
