/*
 * Stand-in for CDT (not on Maven Central): only what the JN51xx launch configuration calls.
 */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The C model as the open workspace projects and their build configurations.
 */
public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICModel getCModel() {
		return () -> {
			List<ICProject> projects = new ArrayList<>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isOpen()) {
					projects.add(new CProject(project));
				}
			}
			return projects.toArray(new ICProject[0]);
		};
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return () -> {
			List<ICConfigurationDescription> configs = new ArrayList<>();
			try {
				for (IBuildConfiguration config : project.getBuildConfigs()) {
					String name = config.getName().isEmpty() ? "Default" : config.getName();
					configs.add(() -> name);
				}
			} catch (CoreException e) {
				// A closed or missing project has no configurations
			}
			return configs.toArray(new ICConfigurationDescription[0]);
		};
	}

	private static class CProject implements ICProject {
		private final IProject project;

		CProject(IProject project) {
			this.project = project;
		}

		@Override
		public IProject getResource() {
			return project;
		}

		@Override
		public String toString() {
			return project.getName();
		}
	}
}
