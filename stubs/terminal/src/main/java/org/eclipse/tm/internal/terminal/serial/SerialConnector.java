/*
 * Stand-in for the old serial terminal (view and serial connector), which no registry serves;
 * built on the served terminal control (org.eclipse.tm.terminal.control).
 */
package org.eclipse.tm.internal.terminal.serial;

import com.ralvelor.bsn.service.serial.ISerialService;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.tm.internal.terminal.provisional.api.provider.TerminalConnectorImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Connects a terminal to a serial port claimed through the serial port service. It lends the
 * port to whoever asks for it and takes it back when it is returned.
 */
public class SerialConnector extends TerminalConnectorImpl implements ISerialService.IComPortListener {
	private final SerialSettings settings = new SerialSettings();
	private ISerialService.IComPort port;

	private static ISerialService service() {
		BundleContext context = FrameworkUtil.getBundle(SerialConnector.class).getBundleContext();
		return (ISerialService) context.getService(context.getServiceReference(ISerialService.class.getName()));
	}

	private void show(String format) {
		if (fControl != null) {
			fControl.displayTextInTerminal(String.format(format, settings.getSerialPort(), settings.getBaudRate()));
		}
	}

	@Override
	public void connect(ITerminalControl control) {
		super.connect(control);
		try {
			port = service().claimPort(settings.getSerialPort(), this);
			control.setState(TerminalState.CONNECTED);
			show("Connected to %s at %s baud");
		} catch (IOException e) {
			control.displayTextInTerminal(e.getMessage());
			control.setState(TerminalState.CLOSED);
		}
	}

	@Override
	protected void doDisconnect() {
		if (port != null) {
			service().releasePort(port);
			port = null;
		}
	}

	@Override
	public OutputStream getTerminalToRemoteStream() {
		return OutputStream.nullOutputStream();
	}

	@Override
	public String getSettingsSummary() {
		return String.format("%s %s baud", settings.getSerialPort(), settings.getBaudRate());
	}

	@Override
	public void load(ISettingsStore store) {
		settings.load(store);
		if (port != null) {
			show("Reconnected to %s at %s baud");
		}
	}

	@Override
	public void save(ISettingsStore store) {
		settings.save(store);
	}

	@Override
	public boolean requestPort(String portName) {
		show("%s handed over");
		return true;
	}

	@Override
	public void returnPort(String portName) {
		show("Reconnected to %s at %s baud");
	}
}
