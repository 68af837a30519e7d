/*
 * Stand-in for CDT (not on Maven Central): only what the JN51xx launch configuration calls.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getName();
}
