/*
 * Stand-in for the old serial terminal (view and serial connector), which no registry serves;
 * built on the served terminal control (org.eclipse.tm.terminal.control).
 */
package org.eclipse.tm.internal.terminal.view;

import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;

public interface ITerminalView {
	/**
	 * Shows a new terminal on the connector and connects it.
	 */
	void newTerminal(ITerminalConnector connector);
}
