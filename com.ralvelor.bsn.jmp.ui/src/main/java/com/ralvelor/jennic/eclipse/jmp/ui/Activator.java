/*
 * Keeps the running plug-in instance in a static field between start and stop, so getDefault
 * returns it, or null outside that span.
 */
package com.ralvelor.jennic.eclipse.jmp.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The device dialogs bundle's plug-in, which keeps its dialog settings.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after the superclass start succeeds.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
}
