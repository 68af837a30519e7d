/*
 * Builds the Connection group: a port combo listed from a Programmer, a baud rate combo and a
 * Refresh button. Picking a port claims it from the serial service, opens a connection, reads the
 * chip details and passes the Programmer, or null on IOException, to the subclass's portSelected.
 * One claimed port and one Programmer are held for the object's life, and closePort gives both up.
 * portGroup must run before loadSettings or saveSettings, because it creates the combos they use.
 */
package com.ralvelor.jennic.eclipse.jmp.ui;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.eclipse.ui.ConnectionLabelProvider;
import com.ralvelor.jennic.eclipse.ui.ConnectionProvider;
import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.ConnectionType;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("restriction")
public abstract class ProgrammerUI {

	private static final String PROG_PORT = "jmp.prog.port";
	private static final String PROG_BAUD = "jmp.prog.baud";

	/**
	 * Listed fastest first: loadSettings falls back to the first entry, and the chip is read at
	 * the last one.
	 */
	private static final Integer BAUD_RATES[] = {
		1000000, 500000, 250000, 115200, 57600, 38400,
	};

	private ISerialService service;
	private ISerialService.IComPort claimedPort;
	private Programmer programmer;

	ComboViewer portCombo;
	ComboViewer baudCombo;

	private int baudRate;

	/**
	 * Takes the serial service directly, where the no-argument constructor looks it up in the OSGi
	 * bundle context.
	 */
	public ProgrammerUI(ISerialService service) {
		this.service = service;
		this.programmer = new Programmer();
	}

	public ProgrammerUI() {
		BundleContext bundle = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> reference = bundle.getServiceReference(ISerialService.class.getName());
		service = (ISerialService) bundle.getService(reference);
		this.programmer = new Programmer();
	}

	/**
	 * Adds a greyed library version label to the button bar and raises the parent GridLayout's
	 * column count so the label gets its own column. The parent must use a GridLayout.
	 */
	protected void createLibraryVersionLabel(Composite parent) {

		Label label = new Label(parent, SWT.NONE);
		label.setText(String.format("Library: %s", Programmer.getLibraryVersion()));
		label.setEnabled(false);
		((GridLayout) parent.getLayout()).numColumns++;
	}

	public Group portGroup(Composite parent, int flags) {

		final Display display = parent.getDisplay();

		Group portGroup = new Group(parent, flags);
		portGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		portGroup.setLayout(new GridLayout(5, false));
		portGroup.setText("Connection");

		Label label = new Label(portGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		label.setText("Port:");

		ConnectionProvider portList = new ConnectionProvider();

		portCombo = new ComboViewer(portGroup);
		portCombo.getCombo().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		portCombo.setContentProvider(portList);
		portCombo.setLabelProvider(new ConnectionLabelProvider());
		portCombo.setInput(programmer);

		portCombo.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();

				if (selection.size() != 1) {
					return;
				}

				// The baud rate is set on the connection's own serial properties, whatever the
				// baud combo shows.
				final Connection conn = (Connection) selection.getFirstElement();

				// Read the chip details at 38400 baud
				conn.getDetails().getSerialProperties().setBaudRate(BAUD_RATES[BAUD_RATES.length-1]);

				// Wrap up in runnable so busy cursor is shown
				Runnable update = new Runnable() {
					@Override
					public void run() {

						try {
							// The first selection claims the port directly.
							if (claimedPort == null) {
								claimedPort = service.claimPort(conn.getName(), null);
							}

							// Picking a different port claims the new one before releasing the old
							// one, so the old claim survives if the new claim throws.
							if (!claimedPort.getName().equals(conn.getName())) {
								// The old port is given up only once the new one is held.
								ISerialService.IComPort port = service.claimPort(conn.getName(), null);
								service.releasePort(claimedPort);
								claimedPort = port;
							}

							programmer.openConnection(conn);
							programmer.readChipDetails();
							portSelected(programmer);
						} catch (IOException e) {
							portSelected(null);
						}
					}
				};

				// showWhile runs the update on the UI thread with a busy cursor, so the dialog
				// does not respond while the chip is being read.
				BusyIndicator.showWhile(display, update);
			}
		});

		label = new Label(portGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		label.setText("Baud Rate:");

		baudCombo = new ComboViewer(portGroup);
		baudCombo.getCombo().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		baudCombo.setContentProvider(new ArrayContentProvider());
		baudCombo.setLabelProvider(new LabelProvider());
		baudCombo.setInput(BAUD_RATES);

		Button button = new Button(portGroup, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		button.setText("Refresh");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resetting the input lists the connections again, then the old selection is
				// applied again.
				ISelection sel = portCombo.getSelection();
				portCombo.setInput(programmer);
				portCombo.setSelection(sel);
			}
		});

		return portGroup;
	}

	protected abstract void portSelected(Programmer programmer);

	protected void loadSettings(IDialogSettings settings) {

		String portName = settings.get(PROG_PORT);
		if (portName != null) {
			// The stored name is wrapped in a new SERIAL Connection to serve as the selection.
			portCombo.setSelection(new StructuredSelection(new Connection(portName, ConnectionType.SERIAL)));
		}

		// getInt throws NumberFormatException when the value is missing or not a number, and then
		// the first rate, 1000000, is used.
		try {
			baudCombo.setSelection(new StructuredSelection(settings.getInt(PROG_BAUD)));
		} catch (NumberFormatException e) {
			baudCombo.setSelection(new StructuredSelection(BAUD_RATES[0]));
		}
	}

	protected void saveSettings(IDialogSettings settings) {

		settings.put(PROG_PORT, portCombo.getCombo().getText());
		// The cached rate is what getBaudRate returns, so it is zero until this runs.
		this.baudRate = (Integer) ((IStructuredSelection) baudCombo.getSelection()).getFirstElement();
		settings.put(PROG_BAUD, baudRate);
	}

	/**
	 * Errors on closing the connection are ignored so that the claimed port is still released.
	 */
	public void closePort() {
		try {
			programmer.closeConnection();
		} catch (IOException e) {}
		if (claimedPort != null) {
			service.releasePort(claimedPort);
		}
	}

	public Programmer getContext() {
		return programmer;
	}

	public ISerialService.IComPort getPort() {
		return claimedPort;
	}

	public int getBaudRate() {
		return baudRate;
	}
}
