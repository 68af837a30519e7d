/*
 * Background job that dumps a device's flash, EEPROM or both to files through the Programmer,
 * reading only the regions whose file name is non-null. task sizes the progress stages before
 * reading so the monitor can follow each region.
 */
package com.ralvelor.jennic.eclipse.jmp.ui.handlers;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.eclipse.jmp.launch.ProgrammerJob;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.SubMonitor;

public class ReadJob extends ProgrammerJob {

	ISerialService.IComPort port;
	String flashFilename;
	String eepromFilename;
	
	public ReadJob(ISerialService.IComPort port, Programmer programmer) {
		super(String.format("Reading Device %s", port.getName()), programmer, port, null);
		this.port = port;
	}

	public void setFlashFile(String flashFilename) {
		this.flashFilename = flashFilename;
	}
	
	public void setEepromFile(String eepromFilename) {
		this.eepromFilename = eepromFilename;
	}
	
	protected void task(SubMonitor monitor, Programmer prg) throws IOException {	
		// One stage per region, in the same order as the reads below. For example, flash only
		// gives [flashSize], and both regions give [flashSize, eepromSize].
		List<Double> stages = new ArrayList<Double>(2);
		
		// Only the first flash bank's size is used for the flash stage.
		long flashSize = prg.getChipDetails().getFlashDetails()[0].getFlashSize();
		long eepromSize = prg.getChipDetails().getEepromSize();
		
		if (flashFilename != null) {
			stages.add((double) flashSize);
		}
		
		if (eepromFilename != null) {
			stages.add((double) eepromSize);
		}
		
		ProgressCallback callback = new ProgressCallback(monitor, stages);

		if (flashFilename != null) {
			// Set before each read so errorMsg names the region being read when an IOException
			// leaves task.
			errorMsg = "Error reading flash";
			prg.saveFlash(flashFilename, callback);
		}
		
		if (eepromFilename != null) {
			errorMsg = "Error reading EEPROM";
			prg.saveEeprom(eepromFilename, callback);
		}
	}
}
