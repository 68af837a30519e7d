/*
 * Holds the welcome page bundle's context in a static field while the bundle runs, for code that
 * reads it through getContext.
 */
package com.ralvelor.jennic.eclipse.bsn.intro;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The welcome page bundle's plug-in; keeps its bundle context.
 */
public class Activator extends AbstractUIPlugin {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Cleared before the superclass stops, so getContext returns null once stopping begins.
		context = null;
		super.stop(bundleContext);
	}
}
