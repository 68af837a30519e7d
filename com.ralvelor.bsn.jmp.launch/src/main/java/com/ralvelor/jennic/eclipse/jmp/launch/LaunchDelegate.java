/*
 * Programs devices for a launch, then opens serial terminals on their ports. It reads the image
 * list and per-image attributes from the configuration and points any serial connector already
 * holding a console port at the configured baud rate. It then schedules one ProgramJob per
 * connection of each image, all in the launch's job family, and joins that family so terminals
 * open only after programming ends. The serial service reference is held for the whole call and
 * released at the end.
 */
package com.ralvelor.jennic.eclipse.jmp.launch;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.programmer.Interface;
import com.ralvelor.jennic.programmer.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.launch.AbstractCLaunchDelegate2;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.serial.SerialConnector;
import org.eclipse.tm.internal.terminal.serial.SerialSettings;
import org.eclipse.tm.internal.terminal.view.ITerminalView;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Launches a Jennic device.
 *<p>
 * This first loads the image onto the device, and then connects the serial
 * terminal.
 */
public class LaunchDelegate extends AbstractCLaunchDelegate2 implements Interface {
	/**
	 * Configuration key for the console baud rate; launch falls back to "115200" when it is
	 * absent.
	 */
	public static final String	BAUD_RATE = "BAUD_RATE";
	public static final String PORT_LIST = "PORT_LIST";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void launch(ILaunchConfiguration configuration, final String mode, final ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		// The image ids in IMAGES drive both loops; FILES, CONNECTIONS, EEPROM_MODE and
		// EEPROM_FILE are maps keyed by those same ids.
		List<String> images = configuration.getAttribute("IMAGES", new ArrayList<String>());
		Map<String, String> files = configuration.getAttribute("FILES", new HashMap<String, String>());
		Map<String, String> connections = configuration.getAttribute("CONNECTIONS", new HashMap<String, String>());
		Map<String, String> eepromModeMap = configuration.getAttribute("EEPROM_MODE", new HashMap<String, String>());
		Map<String, String> eepromFileMap = configuration.getAttribute("EEPROM_FILE", new HashMap<String, String>());
		final List<String> consolePorts = configuration.getAttribute(PORT_LIST, new ArrayList<String>());
		final String consoleBaud = configuration.getAttribute(BAUD_RATE, "115200");
		
		BundleContext bundle = Activator.getContext();
		ServiceReference<?> reference = bundle.getServiceReference(ISerialService.class.getName());
		// Both port loops query this service, so it stays acquired until the final ungetService.
		ISerialService service = (ISerialService)bundle.getService(reference);
		
		// for each COM port specified; reload its current owner with the correct parameters
		for(String port : consolePorts){
			ISerialService.IComPort portOwner = service.getCurrentOwner(port);
			final SerialSettings settings = new SerialSettings();
			// Loading from an empty store fills the settings with their defaults; port and baud
			// are then overwritten and saved back, so the store carries all values.
			final ISettingsStore store = new MapSettingStore();
			settings.load(store);
			settings.setSerialPort(port);
			settings.setBaudRate(consoleBaud);
			settings.save(store);
			if(portOwner != null){
				// Only owners whose listener is a SerialConnector are reloaded; any other owner
				// keeps its current settings.
				if(portOwner.getListener() instanceof SerialConnector){
					//load it with proper parameters:
					((SerialConnector)portOwner.getListener()).load(store);
				}
			}
		}
		
		// Launch a program job for each valid connection to an image
		for(final String id : images) {
			String filename = files.get(id);
			
			// Attempt to resolve filename with any variables
			try {
				// If substitution fails, the stack trace is printed and the unresolved name is
				// used as is.
				filename = VariablesPlugin.getDefault().getStringVariableManager()
						.performStringSubstitution(filename, true);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			String connList = connections.get(id);
			// Connections may be separated by commas, spaces or both, so "COM3, COM4" yields two
			// jobs for the same image.
			for(String conn: connList.split("[, ]+")) {
				ProgramJob job = new ProgramJob(filename, conn, launch);
				// The stored mode must be the exact name of an EepromMode constant, since valueOf
				// rejects anything else.
				ProgramJob.EepromMode eepromMode = ProgramJob.EepromMode.valueOf(eepromModeMap.get(id));
				job.setEepromEraseMode(eepromMode);
				if (eepromMode == ProgramJob.EepromMode.LOAD_IMAGE) {
					job.setEepromImage(eepromFileMap.get(id));
				}
				
				// Each job uses the launch as its family, which is what the join below waits on.
				job.schedule();
			}
		}

		// Wait for all the jobs to complete, then connect up the terminal
		try {
			// Cancellation or interruption is only printed, and terminals are still opened
			// afterwards.
			Job.getJobManager().join(launch, monitor);
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Launch a terminal connection for each free port
		for(final String port : consolePorts){
			// Ports still owned after programming are skipped; terminals are opened only on free
			// ones.
			if(service.getCurrentOwner(port) == null){
				final SerialSettings settings = new SerialSettings();
				final ISettingsStore store = new MapSettingStore();
				settings.load(store);
				settings.setSerialPort(port);
				settings.setBaudRate(consoleBaud);
				settings.save(store);
			
				// View creation runs later on the UI thread, so launch returns without waiting for
				// the terminals.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// The port name is the view's secondary id, giving one terminal view
							// per port.
							IViewPart newTerminalView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ralvelor.bsn.terminal.view.TerminalView", port, IWorkbenchPage.VIEW_ACTIVATE);
							if (newTerminalView instanceof ITerminalView) {
								ITerminalConnector conn = TerminalConnectorExtension.makeTerminalConnector("com.ralvelor.bsn.internal.terminal.serial.SerialConnector");
								conn.load(store);
								((ITerminalView)newTerminalView).newTerminal(conn);
							}
						} catch (PartInitException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		bundle.ungetService(reference);
	}
	
	/**
	 * Minimal in-memory settings store used to pass serial settings into connectors.
	 */
	private static class MapSettingStore implements ISettingsStore {
		private Map<String,String> store;
		
		public MapSettingStore() {
			store = new HashMap<String,String>();
		}
		
		@Override
		public String get(String key) {
			return store.get(key);
		}

		@Override
		public String get(String key, String defaultValue) {
			// A key present with a null value returns null rather than the default.
			if (store.containsKey(key)) {
				return store.get(key);
			}
			return defaultValue;
		}

		@Override
		public void put(String key, String value) {
			store.put(key, value);
		}
		
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
			return super.buildForLaunch(configuration, mode, monitor);
	}

	/**
	 * Every progress report is accepted, so programming reported here is never cancelled.
	 */
	@Override
	public Status progress(String action, String description, int total,
			int position) {
		return Status.OK;
	}

	@Override
	public Status confirm(String action, String description) {
		// Any confirmation requested through this callback is declined.
		return Status.ABORTED;
	}

	@Override
	protected String getPluginID() {
		return "com.ralvelor.bsn.jmp.launch";
	}
}
