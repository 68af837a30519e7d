package com.ralvelor.bsn.service.serial;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one claim per port. A claimed port is handed to a new claimant only when its owner's
 * listener agrees; the owner gets it back once the new claim is released.
 */
public class SerialService implements ISerialService {

	private final Map<String, ComPort> owners = new HashMap<String, ComPort>();

	private static class ComPort implements IComPort {
		private final String name;
		private final IComPortListener listener;
		/** The claim this one took the port from, which gets it back on release. */
		private final ComPort previous;

		ComPort(String name, IComPortListener listener, ComPort previous) {
			this.name = name;
			this.listener = listener;
			this.previous = previous;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IComPortListener getListener() {
			return listener;
		}
	}

	@Override
	public synchronized IComPort getCurrentOwner(String port) {
		return owners.get(port);
	}

	@Override
	public synchronized IComPort claimPort(String port, IComPortListener listener) throws IOException {
		ComPort owner = owners.get(port);
		if (owner != null && (owner.listener == null || !owner.listener.requestPort(port))) {
			throw new IOException(String.format("Port %s is in use", port));
		}
		ComPort claim = new ComPort(port, listener, owner);
		owners.put(port, claim);
		return claim;
	}

	@Override
	public void releasePort(IComPort port) {
		ComPort previous;
		synchronized (this) {
			if (port == null || owners.get(port.getName()) != port) {
				return;
			}
			previous = ((ComPort) port).previous;
			if (previous != null) {
				owners.put(port.getName(), previous);
			} else {
				owners.remove(port.getName());
			}
		}
		if (previous != null) {
			previous.listener.returnPort(port.getName());
		}
	}
}
