/*
 * Opens the programming dialog and, only when it closes with OK, builds a ProgramJob from the
 * dialog's image file, programmer, port, baud rate, MAC address and EEPROM options, then schedules
 * it to run in the background.
 */
package com.ralvelor.jennic.eclipse.jmp.ui.handlers;

import com.ralvelor.jennic.eclipse.jmp.launch.ProgramJob;
import com.ralvelor.jennic.eclipse.jmp.ui.ProgramDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ProgramHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		ProgramDialog dialog = new ProgramDialog(window.getShell());
		if (dialog.open() == Window.OK) {
			ProgramJob job = new ProgramJob(dialog.getFilename(),
					dialog.getContext(), dialog.getPort(), null);
			job.setBaudRate(dialog.getBaudRate());
			job.setMacAddress(dialog.getMacAddress());
			job.setEepromEraseMode(dialog.getEepromMode());
			job.setEepromImage(dialog.getEepromFilename());
			// A user job has its progress shown to the user rather than running silently.
			job.setUser(true);
			job.schedule();
		}
		
		return null;
	}
}
