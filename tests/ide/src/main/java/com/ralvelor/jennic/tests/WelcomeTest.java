/*
 * Drives the welcome page's stack buttons, each carrying a p2 installable unit as its data, and
 * checks the files they add or remove under the installation's ZigbeePro directory. Before each
 * test showWelcome opens the intro and waits for both buttons. install() and uninstall() click the
 * ZigbeePro button, answer the dialog it opens and wait for the button label to flip, so either
 * test leaves the stack uninstalled. The verify test damages two installed files and reads the
 * report that the verify command prints to System.out.
 */
package com.ralvelor.jennic.tests;

import static com.ralvelor.jennic.tests.UI.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

/** The welcome page's stacks, installed and uninstalled through p2, and the installation check. */
public class WelcomeTest {
	private static final String ZIGBEE = "com.ralvelor.jennic.stack.zigbeepro";
	/**
	 * Resolved under the installation location, where the p2 install places the stack.
	 */
	private static final File STACK = new File(Platform.getInstallLocation().getURL().getPath(), "sdk/Stack/ZigbeePro");

	/** The welcome page's stack buttons, each holding its unit. */
	private static List<Button> stackButtons() {
		// Walks every control of the active window's shell on the UI thread; only buttons holding
		// an installable unit count.
		return ui(() -> {
			List<Button> buttons = new ArrayList<>();
			for (Control c : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())) {
				if (c instanceof Button && c.getData() instanceof IInstallableUnit) {
					buttons.add((Button) c);
				}
			}
			return buttons;
		});
	}

	private static String unit(Button b) {
		return ui(() -> ((IInstallableUnit) b.getData()).getId());
	}

	private static Button button(String unit) {
		// get() throws when no button holds that unit.
		return stackButtons().stream().filter(b -> unit(b).equals(unit)).findFirst().get();
	}

	private static String text(Button b) {
		return ui(() -> b.getText());
	}

	@Before
	public void showWelcome() {
		ui(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			PlatformUI.getWorkbench().getIntroManager().showIntro(window, false);
		});
		// The intro fills in its buttons after it opens, so this waits until both are present.
		waitFor("stacks", () -> stackButtons().size() == 2);
	}

	private static void install() {
		// The click opens a modal wizard, and a synchronous click would block the test thread
		// until it closed, so it is queued and the dialog is then found by class.
		pressLater(button(ZIGBEE));
		// The license box must be checked before Finish is accepted.
		press(shell("WizardDialog"), "I accept the terms of the license agreement");
		press(shell("WizardDialog"), "Finish");
		// Installing runs in the background; the label changes only once it is done.
		waitFor("install", () -> text(button(ZIGBEE)).equals("Uninstall"));
	}

	private static void uninstall() {
		pressLater(button(ZIGBEE));
		press(shell("MessageDialog"), "OK");
		waitFor("uninstall", () -> text(button(ZIGBEE)).equals("Install"));
	}

	@Test
	public void stacksAreListedInstalledAndUninstalled() {
		assertEquals(List.of(ZIGBEE, "com.ralvelor.jennic.stack.ieee802154"),
				stackButtons().stream().map(WelcomeTest::unit).toList());
		assertEquals("Install", text(button(ZIGBEE)));

		install();
		assertTrue(new File(STACK, "Include/zps_apl.h").isFile());
		uninstall();
		assertFalse(new File(STACK, "Include/zps_apl.h").exists());
	}

	@Test
	public void verifyReportsMissingAndModifiedStackFiles() throws IOException {
		install();
		// The delete must succeed, which also shows the file was installed.
		assertTrue(new File(STACK, "Doc/README.txt").delete());
		// Opened for append, so the header still exists but its content differs.
		try (FileWriter w = new FileWriter(new File(STACK, "Include/zps_apl.h"), true)) {
			w.write("/* changed */\n");
		}
		// The verify report goes to standard output, so a capturing stream is swapped in and
		// restored in finally even if the wait times out.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The command runs later on the UI thread; the job it starts is then awaited by name.
			command("com.ralvelor.bsn.intro.verify");
			waitForJob("Verifying Installation");
		} finally {
			System.setOut(out);
		}
		String report = printed.toString();
		assertTrue(report, report.contains("File sdk/Stack/ZigbeePro/Doc/README.txt missing."));
		assertTrue(report, report.contains("File sdk/Stack/ZigbeePro/Include/zps_apl.h modified."));
		// A changed file must be reported only as modified.
		assertFalse(report, report.contains("zps_apl.h missing"));
		uninstall();
	}
}
