package com.ralvelor.jennic.tests;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and ends the IDE: exit
 * code 0 when all passed, 1 otherwise.
 */
public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(15 * 60 * 1000);
				System.out.println("Tests timed out");
				Runtime.getRuntime().halt(2);
			} catch (InterruptedException e) {
				// done in time
			}
		});
		watchdog.setDaemon(true);
		watchdog.start();

		Result result = new JUnitCore().run(DeviceCommandsTest.class, LaunchTest.class, WelcomeTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader());
			System.out.println(failure.getTrace());
		}
		int failed = result.getFailureCount();
		System.out.println(String.format("%d passed, %d failed", result.getRunCount() - failed, failed));
		System.out.flush();
		if (failed > 0) {
			Runtime.getRuntime().halt(1);
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
