/*
 * Supplies this launch configuration type's dialog tabs in a fixed order whatever the launch mode,
 * with the programming tab first and the platform's common tab last.
 */
package com.ralvelor.jennic.eclipse.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class ProgramTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
		        new ProgramTab(),
		        new BuildTab(),
		        new ConsoleTab(),
                new CommonTab()
        };
		
		setTabs(tabs);
	}
}
