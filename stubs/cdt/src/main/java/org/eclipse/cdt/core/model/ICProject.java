/*
 * Stand-in for CDT (not on Maven Central): only what the JN51xx launch configuration calls.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {
	IProject getResource();
}
