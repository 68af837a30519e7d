/*
 * Opens ReadDialog and, if Read was pressed, schedules a ReadJob for the chosen port and
 * programmer with the expanded flash and EEPROM names; either name is null when that region was
 * not chosen. When the job ends, whether it succeeded or not, the whole workspace is refreshed so
 * any files written under it appear.
 */
package com.ralvelor.jennic.eclipse.jmp.ui.handlers;

import com.ralvelor.jennic.eclipse.jmp.ui.ReadDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ReadHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		ReadDialog dialog = new ReadDialog(window.getShell());
		if (dialog.open() == Window.OK) {
			ReadJob job = new ReadJob(dialog.getPort(), dialog.getContext());
			job.setFlashFile(dialog.getFlashFilename());
			job.setEepromFile(dialog.getEepromFilename());
			job.setUser(true);
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					try {
						// A refresh failure only affects what the workbench displays, so it is
						// ignored.
						ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						// Ignore errors
					}
				}				
			});
			job.schedule();
		}
		
		return null;
	}

}
