package com.ralvelor.jennic.eclipse.jmp.launch;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.programmer.EepromEraseMode;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Performs the actual programming.
 */
public class ProgramJob extends ProgrammerJob {
	private String filename;
	
	private EepromMode eepromMode = EepromMode.PRESERVE;
	private String eepromFile;
	/**
	 * Null leaves the MAC address in the image untouched.
	 */
	private Long macAddress;
	
	/**
	 * An Eeprom Erase Mode dictates how the EEPROM should be setup for the programming task.
	 */
	public enum EepromMode {
		/** Erase just the PDM blocks on the EEPROM */
		ERASE_PDM,
		/** Erase the entire EEPROM */
		ERASE_ALL,
		/** Preserve the Eeprom as is */
		PRESERVE,
		/** Load the configured Eeprom Image */
		LOAD_IMAGE,
	}
	
	/**
	 * Creates a job to program the device connected to a certain COM port.
	 * 
	 *@param filename 	The firmware image to program onto the device.
	 *@param port 		The port name of the serial port to open.
	 *@param group 		The family of the jobs.
	 */
	public ProgramJob(String filename, String port, Object group){
		super(String.format("Programming Device %s", port), port, group);
		this.filename = filename;
	}
	
	/**
	 * Creates a job to program the device connected to a certain COM port.
	 * 
	 *@param filename 	The firmware image to program onto the device.
	 *@param port 		The already claimed serial port.
	 *@param group 		The family of the jobs.
	 */
	public ProgramJob(final String filename, ISerialService.IComPort port, Object group){
		super(String.format("Programming Device %s", port.getName()), port, group);
		this.filename = filename;
	}
	
	/**
	 * Creates a job to program the device connected to a certain serial port
	 * using an existing {@link Programmer} context.
	 * 
	 *@param filename 	The firmware image to program onto the device.
	 *@param context	The programming context to use.
	 *@param port 		The already claimed serial port.
	 *@param group 		The family of the jobs.
	 */
	public ProgramJob(String filename, Programmer context, ISerialService.IComPort port, Object group) {
		super(String.format("Programming Device %s", port.getName()), context, port, group);
		this.filename = filename;
	}
	
	
	/**
	 * Configures the EEPROM handling behaviour for the program task.
	 * 
	 * @param eepromMode  The Action to take for EEprom handling 
	 */
	public void setEepromEraseMode(EepromMode eepromMode) {
		this.eepromMode = eepromMode;
	}
	
	/**
	 * Sets the EEPROM file to use when loading an EEPROM image (when using {@link EepromMode#LOAD_IMAGE}).
	 * @param filename The filename of the EEPROM image.
	 */
	public void setEepromImage(String filename) {
		this.eepromFile = filename;
	}

	/**
	 * Sets the MAC address to override in the programming process.
	 * @param macAddress The 64-bit MAC address to set in the programmed image.
	 */
	public void setMacAddress(Long macAddress) {
		this.macAddress = macAddress;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void task(SubMonitor monitor, Programmer prg) throws IOException {
		// Calculate the workload, beforehand
		List<Double> stages = new ArrayList<Double>(5);
		// These are relative weights, normalised by ProgressCallback. It moves to the next entry
		// each time the reported description changes. The number and order of entries must match
		// the distinct progress phases the programmer reports.
		if (macAddress != null) {
			stages.add(0.1);
		}
		stages.add(0.1);
		stages.add(0.5);
		stages.add(0.5);
		// Only if we actually touch the EEPROM should we add to the total
		if (eepromMode != EepromMode.PRESERVE) {
			stages.add(0.1);
		}
		
		// Example: with no MAC address and an EEPROM step, the weights 0.1, 0.5, 0.5, 0.1 sum to
		// 1.2. Each 0.5 stage then gets about 416,666 of the 1,000,000 ticks.
		ProgressCallback progress = new ProgressCallback(monitor, stages);
		
		try {
			// errorMsg is set before each step, so a failure is reported against the step that was
			// running.
			errorMsg = "Error opening firmware image";
			prg.openFirmware(this.filename);
			
			if (macAddress != null) {
				errorMsg = "Error setting MAC address";
				prg.setMacAddress(macAddress, progress);
			}
			
			errorMsg = "Error programming flash";
			prg.programFlash(progress);
			
			errorMsg = "Error verifying flash";
			prg.verifyFlash(progress);
		} finally {
			// The firmware is closed even when flashing fails. An exception skips the EEPROM step.
			prg.closeFirmware();
		}
		
		switch (eepromMode) {
		case ERASE_PDM:
			errorMsg = "Error erasing EEPROM";
			prg.eraseEeprom(EepromEraseMode.EEPROM_PDM, progress);
			break;
		case ERASE_ALL:
			errorMsg = "Error erasing EEPROM";
			prg.eraseEeprom(EepromEraseMode.EEPROM_ALL, progress);
			break;
		case LOAD_IMAGE:
			// With no file set, nothing is written to the EEPROM.
			if (eepromFile != null) {
				errorMsg = "Error programming EEPROM";
				String filename = eepromFile;
				try {
					// Resolved as the image's name is; if substitution fails, it is passed on unchanged.
					filename = VariablesPlugin.getDefault().getStringVariableManager()
							.performStringSubstitution(eepromFile, true);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				prg.programEeprom(filename, progress);
			}
			break;
		default:
			break;
		}
		
	}

}
