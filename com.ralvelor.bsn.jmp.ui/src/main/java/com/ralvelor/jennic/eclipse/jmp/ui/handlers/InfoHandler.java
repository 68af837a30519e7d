/*
 * Opens the device information dialog on the active workbench window's shell;
 * getActiveWorkbenchWindowChecked throws ExecutionException when there is no active window.
 */
package com.ralvelor.jennic.eclipse.jmp.ui.handlers;

import com.ralvelor.jennic.eclipse.jmp.ui.InfoDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class InfoHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		InfoDialog dialog = new InfoDialog(window.getShell());
		dialog.open();
		
		return null;
	}

}
