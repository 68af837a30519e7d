/*
 * Stand-in for the old serial terminal (view and serial connector), which no registry serves;
 * built on the served terminal control (org.eclipse.tm.terminal.control).
 */
package org.eclipse.tm.internal.terminal.view;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.tm.internal.terminal.control.ITerminalListener;
import org.eclipse.tm.internal.terminal.control.ITerminalViewControl;
import org.eclipse.tm.internal.terminal.control.TerminalViewControlFactory;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.ui.part.ViewPart;

/**
 * A view with one terminal control; one instance per port, the port as secondary id.
 */
public class TerminalView extends ViewPart implements ITerminalView, ITerminalListener {
	private ITerminalViewControl control;

	@Override
	public void createPartControl(Composite parent) {
		control = TerminalViewControlFactory.makeControl(this, parent, new ITerminalConnector[0]);
	}

	@Override
	public void newTerminal(ITerminalConnector connector) {
		control.setConnector(connector);
		control.connectTerminal();
		setContentDescription(connector.getSettingsSummary());
	}

	@Override
	public void setState(TerminalState state) {
	}

	@Override
	public void setTerminalTitle(String title) {
	}

	@Override
	public void setFocus() {
		control.setFocus();
	}

	@Override
	public void dispose() {
		control.disposeTerminal();
		super.dispose();
	}
}
