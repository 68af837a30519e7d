/*
 * Registers one shared serial port service when the bundle starts, and keeps the bundle context
 * statically for getContext.
 */
package com.ralvelor.jennic.eclipse.jmp.launch;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.bsn.service.serial.SerialService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle's context and registers the serial port service.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		// Registered with no properties; OSGi unregisters a bundle's services when it stops, so
		// stop only clears the context.
		context.registerService(ISerialService.class.getName(), new SerialService(), null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
