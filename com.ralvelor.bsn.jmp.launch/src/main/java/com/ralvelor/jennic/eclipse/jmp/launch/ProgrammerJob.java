package com.ralvelor.jennic.eclipse.jmp.launch;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.bsn.service.serial.ISerialService.IComPort;
import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.ConnectionType;
import com.ralvelor.jennic.programmer.Interface;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Represents a background JMP Job.
 * <p>
 * When started, this will open a suitable connection to a jennic device on
 * the requested serial port at 38400 baud, and read out the chip details.
 * Once these initial details are read, the baudrate is set to the requested
 * level, before calling the task.
 * <p>
 * After it completes the task, even if it fails, the job
 * closes the connection to the Jennic device, before returning.
 */
abstract public class ProgrammerJob extends Job implements ISerialService.IComPortListener {
	/**
	 * Total ticks for the whole job; ProgressCallback splits this among its stages.
	 */
	private static final int PROGRESS_SCALE = 1000000;

	/** 
	 * The progress monitor that is responsible for overall job progress update.
	 * Set in {@link #run(IProgressMonitor)}
	 */
	private SubMonitor monitor;
	
	/**
	 * The JMP group this is a member of.
	 */
	protected Object group;
	
	/**
	 * The port to perform the specific task on.
	 */
	protected String port;
	
	/**
	 * Generic Error description to link to any exceptions thrown.
	 */
	protected String errorMsg;
	
	/**
	 * The baudrate to set after opening the device connection.
	 */
	private int baudRate = 1000000;
	
	/** The prepared programming helper */
	private Programmer prg;
	
	/** The serial port service */
	private ISerialService service;
	
	/** The currently claimed port */
	private IComPort claimedPort;
       
	/**
	 * Creates a job using an existing programming context and claimed port.
	 * 
	 *@param name		A meaningful title for the progress dialog.
	 *@param context	An existing {@link Programmer} context to use.
	 *@param port		The already claimed serial port.
	 *@param group 		The family of the jobs.
	 */
	public ProgrammerJob(String name, Programmer context, IComPort port, Object group) {
		// The caller keeps the claimed port and context. run() still releases the port when it
		// finishes.
		this(name, port.getName(), context, port, group);
	}

	/**
	 * Creates a spinner for the background task, on a certain COM port.
	 * This constructor is intended for internal use only, and only
	 * prepares objects, without beginning the task.
	 * 
	 *@param name 	A meaningful title for the progress dialog.
	 *@param port 	The port to open.
	 *@param group	The family of the jobs.
	 */
	public ProgrammerJob(String name, String port, Object group){
		// With no context and no claimed port, run() claims the port and opens its own connection.
		this(name, port, null, null, group);
	}

	/**
	 * Creates a job on an already claimed port.
	 * 
	 *@param name 	A meaningful title for the progress dialog.
	 *@param port 	The already claimed serial port.
	 *@param group	The family of the jobs.
	 */
	public ProgrammerJob(String name, IComPort port, Object group){
		this(name, port.getName(), null, port, group);
	}
       
	/**
	 * Base constructor.
	 * 
	 *@param name		A meaningful title for the progress dialog.
	 *@param portname	The name of the serial port to open.
	 *@param context	An existing {@link Programmer} context to use.
	 *@param port		The already claimed serial port.
	 *@param group 		The family of the jobs.
	 */
	private ProgrammerJob(String name, String portname, Programmer context, IComPort port, Object group) {
		super(name);
		this.prg = context;
		this.claimedPort = port;
		this.port = portname;
		this.group = group;
               
		BundleContext bundle = Activator.getContext();
		ServiceReference<?> reference = bundle.getServiceReference(ISerialService.class.getName());
		// The serial service is looked up once, at construction.
		this.service = (ISerialService) bundle.getService(reference);
	}
       
	/**
	 * Sets the baudrate to use.
	 * Note: This value must be set before the job runs, else
	 * the baudrate will not update accordingly.
	 *@param baudRate The baudrate to set the connection to.
	 */
	public void setBaudRate(int baudRate){
		this.baudRate = baudRate;
	}
	
	/**
	 * {@inheritDoc}
	 */
	 @Override
	 protected IStatus run(IProgressMonitor monitor) {
		// Order: claim the port, open at 38400, read the chip details, switch rate, run the task,
		// return to 38400, close the connection, release the port.
		this.monitor = SubMonitor.convert(monitor);
		Connection conn = new Connection(port, ConnectionType.SERIAL);
		IStatus status = Status.OK_STATUS;
		errorMsg = "Error communicating with device";
		try {
			if(claimedPort == null){
				// Claim the port ourselves if none was handed to the job
				claimedPort = service.claimPort(port, this);
			}
			
			this.monitor.beginTask(getName(), PROGRESS_SCALE);
			if (this.prg == null) {
				this.prg = new Programmer();
				// New connections always open at 38400. The rate change happens only after the
				// chip details are read.
				conn.getDetails().getSerialProperties().setBaudRate(38400);
				errorMsg = "Error opening connection";
				try {
					this.prg.openConnection(conn);
				} catch (IOException e) {
					// The port is given up when it can't be opened, so a later job can claim it
					this.service.releasePort(claimedPort);
					throw e;
				}
			}
			try {
				errorMsg = "Error reading chip details";
				this.prg.readChipDetails();
				if (baudRate != 38400) {
					errorMsg = "Error setting baudrate";
					conn.getDetails().getSerialProperties().setBaudRate(baudRate);
					this.prg.updateConnection(conn);
				}
				
				task(this.monitor, prg);
			} finally {
				// Return to a safe baudrate before closing
				try {
					// The device is left at 38400, the rate the next opened connection expects.
					conn.getDetails().getSerialProperties().setBaudRate(38400);
					this.prg.updateConnection(conn);
				} catch (IOException e) {
					// Ignore Errors here...
				} finally {
					this.prg.closeConnection();
					this.service.releasePort(claimedPort);
				}
			}

		} catch (IOException e1) {
			// A cancel surfaces as an IOException once progress returns ABORTED. It is reported as
			// a cancel, not an error.
			if (monitor.isCanceled()) {
				status = Status.CANCEL_STATUS;
			} else {
				// The message names the failing step and port, e.g. "Error programming flash on
				// COM3".
				status = new Status(Status.ERROR, "com.ralvelor.jennic.eclipse.jmp.launch",
											String.format("%s on %s", errorMsg, port), e1);
			}
			monitor.subTask(e1.getMessage());
		}
		
		// Keeps the finished job, with its result, in the progress view when it was not shown in a
		// dialog.
		if (!this.isModal()) {
			this.setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
		}
			
		monitor.done();
		
		return status;
	 }
	 
	/**
	 * Task the job needs to perform on the specified port.
	 * 
	 *@param monitor The monitor to report progress to.
	 *@param prg     The programmer context to perform the task with.
	 *@throws IOException If communication with the device fails.
	 */
	protected abstract void task(SubMonitor monitor, Programmer prg) throws IOException;

	/**
	 * Returns if the job belongs to the specified family.
	 * 
	 *@param family The requested job family.
	 *@return		True if the job belongs to the family.
	 */
	public boolean belongsTo(Object family) {
		// LaunchDelegate joins on this family. A job with no group never matches.
		if(group == null)
			return false;
		return group.equals(family);
	}

	/**
	 * Returns whether the current job is shown in a modal dialog or not.
	 * 
	 *@return True if the job is shown in a modal dialog; false otherwise.
	 */
	public boolean isModal() {
		Boolean isModal = (Boolean) getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
		// An absent property counts as not modal.
		return isModal == null ? false : isModal;
	}
	
	
	/**
	 * Maps programmer progress callbacks onto successive child monitors, one per stage.
	 */
	public class ProgressCallback implements Interface {
		private int lastValue;
		
		private List<Double> stages;
		private SubMonitor parentMonitor;
		
		private String task;
		private Double currentScale;
		private SubMonitor monitor;
		private int step;

		public ProgressCallback(SubMonitor monitor, List<Double> steps) {
			stages = new ArrayList<Double>(steps.size());
			double totalSteps = 0.0;
			for (double step : steps) {
				totalSteps += step;
			}
			
			// Generate the fractional steps
			for (double step : steps) {
				// Example: the weights 0.1, 0.5, 0.5, 0.1 become about 83,333, 416,667, 416,667
				// and 83,333. intValue later truncates each share, so the shares can sum slightly
				// below PROGRESS_SCALE.
				stages.add(PROGRESS_SCALE * (step/totalSteps));
			}
			step = 0;
			this.parentMonitor = monitor;
		}

		@Override
		public com.ralvelor.jennic.programmer.Status progress(String action, String description, int total,
				int position) {
			// Step if we have a new sibling job to set up
			if (!description.equals(task)) {
				currentScale = stages.get(step);
				step++;
				task = description;
				lastValue = 0;
				monitor = parentMonitor.newChild(currentScale.intValue());
				// The stage's tick share is spread over the programmer's own total.
				monitor.beginTask("Something", total);
			}
			
			
			monitor.subTask(String.format("%s: %d / %d", description, position, total));
			// worked() takes increments, so only the change since the last position is passed.
			// lastValue resets to 0 per stage.
			int change = position - lastValue;
			monitor.worked(change);
			lastValue = position;
			if(monitor.isCanceled()){
				// Returning ABORTED is how a user cancel reaches the programmer.
				return com.ralvelor.jennic.programmer.Status.ABORTED;
			}
			
			return com.ralvelor.jennic.programmer.Status.OK;
		}

		@Override
		public com.ralvelor.jennic.programmer.Status confirm(final String action, final String description) {
			// The user is asked only when the job is shown in a modal dialog; otherwise the
			// request is declined.
			if(ProgrammerJob.this.isModal()){
				FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>(){
					@Override
					public Boolean call() throws Exception {
						return MessageDialog.openConfirm(null, action, description);
					}
				});
				// syncExec runs the dialog on the UI thread and blocks this job until the user
				// answers. The task is then complete, so get() returns at once.
				PlatformUI.getWorkbench().getDisplay().syncExec(task);
				try {
					if(task.get())
						return com.ralvelor.jennic.programmer.Status.OK;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			return com.ralvelor.jennic.programmer.Status.ABORTED;
		}
		
	}
	
	@Override
	public boolean requestPort(String port){
		// The port is never handed over while this job holds it.
		return false;
	}
	@Override
	public void returnPort(String port){
	}
}
