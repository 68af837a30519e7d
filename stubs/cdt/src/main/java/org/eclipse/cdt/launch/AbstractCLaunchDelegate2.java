/*
 * Stand-in for CDT (not on Maven Central): only what the JN51xx launch configuration calls.
 */
package org.eclipse.cdt.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * A launch delegate that builds the project named by the configuration before launching.
 */
public abstract class AbstractCLaunchDelegate2 extends LaunchConfigurationDelegate {

	public static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR";

	protected abstract String getPluginID();

	/**
	 * Builds the workspace project named by {@link #PROJECT_ATTR}, if it exists and is open, and
	 * returns false: the launch framework has nothing left to build.
	 */
	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
			throws CoreException {
		String name = configuration.getAttribute(PROJECT_ATTR, "");
		if (!name.isEmpty()) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (project.isAccessible()) {
				project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
			}
		}
		return false;
	}
}
