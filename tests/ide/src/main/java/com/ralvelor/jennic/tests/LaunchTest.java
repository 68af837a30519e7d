/*
 * Checks that launching a configuration of the program launch type flashes the image onto every
 * port it lists and then opens or reconfigures a terminal on the console port, and that the launch
 * tabs write back what they read. Attributes are lists and maps keyed by image id, set on an
 * unsaved working copy from configuration(). After a launch, owner() asks the shared serial
 * service who holds a port, terminals() counts terminal views for it, and assertFlash reads the
 * device back through the library. The second launch runs while the terminal holds the console
 * port, so the same connector must survive it with new settings.
 */
package com.ralvelor.jennic.tests;

import static com.ralvelor.jennic.tests.UI.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.eclipse.jmp.launch.ProgramJob;
import com.ralvelor.jennic.eclipse.ui.ProgramTabGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.tm.internal.terminal.serial.SerialConnector;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The launch configuration type: its tabs and its delegate. */
public class LaunchTest {
	/**
	 * Terminal views use the port name as their secondary id; terminals() matches on both ids.
	 */
	private static final String VIEW = "com.ralvelor.bsn.terminal.view.TerminalView";

	/**
	 * A null container gives a local working copy; the tests launch and read it without saving.
	 */
	private static ILaunchConfigurationWorkingCopy configuration(String name) throws CoreException {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.ralvelor.bsn.jmp.launch.type");
		return type.newInstance(null, name);
	}

	/**
	 * Null when no holder is registered, which is how a failed port shows up below.
	 */
	private static ISerialService.IComPort owner(String port) {
		return service().getCurrentOwner(port);
	}

	/**
	 * Workbench pages must be read on the UI thread; a count of 1 means one terminal view for that
	 * port.
	 */
	private static long terminals(String port) {
		return ui(() -> Arrays.stream(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences())
				.filter(v -> v.getId().equals(VIEW) && port.equals(v.getSecondaryId())).count());
	}

	/**
	 * image(..., 0) creates an empty file that saveFlash overwrites. The dump covers the device's
	 * flash rather than just the image, so only its first image.length() bytes are compared: 30000
	 * for the first image, 20000 for the second.
	 */
	private static void assertFlash(String port, File image) throws IOException {
		File flash = image("flash-" + port + ".bin", 0);
		device(port, prg -> prg.saveFlash(flash.getPath(), null));
		assertArrayEquals(read(image), Arrays.copyOf(read(flash), (int) image.length()));
	}

	@Test
	public void launchProgramsEachPortThenOpensOrReconfiguresTheConsole() throws Exception {
		// Only COM3 and COM32 get erased devices, so COM5, listed below as a target, has none.
		devices("COM3", "COM32");
		File first = image("first.bin", 30000);
		ILaunchConfigurationWorkingCopy wc = configuration("launch");
		// IMAGES lists the ids; each map gives image "1" its file, comma-separated target ports
		// and EEPROM mode. PORT_LIST and BAUD_RATE describe the console.
		wc.setAttribute("IMAGES", List.of("1"));
		wc.setAttribute("FILES", Map.of("1", first.getPath()));
		wc.setAttribute("CONNECTIONS", Map.of("1", "COM3, COM32, COM5"));
		wc.setAttribute("EEPROM_MODE", Map.of("1", "PRESERVE"));
		wc.setAttribute("PORT_LIST", List.of("COM3"));
		wc.setAttribute("BAUD_RATE", "115200");
		wc.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

		assertFlash("COM3", first);
		assertFlash("COM32", first);
		// A job that is given no EEPROM mode leaves the EEPROM as it is
		ProgramJob job = new ProgramJob(first.getPath(), "COM32", null);
		job.schedule();
		job.join();
		assertTrue(job.getResult().toString(), job.getResult().isOK());
		// COM5 has no device: its job fails and gives the port up
		assertEquals(null, owner("COM5"));
		// The terminal takes COM3 only after programming ends, so the test polls within the
		// waitFor limit.
		waitFor("terminal on COM3", () -> owner("COM3") != null);
		// The owner's listener is the terminal's connector; it is kept for an identity check after
		// the second launch.
		SerialConnector terminal = (SerialConnector) owner("COM3").getListener();
		assertEquals("COM3 115200 baud", terminal.getSettingsSummary());
		assertEquals(1, terminals("COM3"));

		// The console port is now held by the terminal: it lends it to the programmer
		File second = image("second.bin", 20000);
		File eeprom = image("load.bin", 4096);
		File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		// Copied into the workspace root so that ${workspace_loc}/load.bin in EEPROM_FILE resolves
		// to this file.
		Files.copy(eeprom.toPath(), new File(root, "load.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
		wc.setAttribute("FILES", Map.of("1", second.getPath()));
		wc.setAttribute("CONNECTIONS", Map.of("1", "COM3"));
		wc.setAttribute("EEPROM_MODE", Map.of("1", "LOAD_IMAGE"));
		wc.setAttribute("EEPROM_FILE", Map.of("1", "${workspace_loc}/load.bin"));
		wc.setAttribute("BAUD_RATE", "9600");
		wc.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		// An empty synchronous UI call lets UI work queued by the launch run before the checks.
		ui(() -> {});

		assertFlash("COM3", second);
		File loaded = image("eeprom-COM3.bin", 0);
		device("COM3", prg -> prg.saveEeprom(loaded.getPath(), null));
		// The 4096-byte EEPROM image is compared whole, since the dump is read into a file of its
		// own.
		assertArrayEquals(read(eeprom), read(loaded));
		// Same connector object as before, so the port was lent and handed back rather than
		// reopened; it now reports the new 9600 rate.
		assertTrue(owner("COM3").getListener() == terminal);
		assertEquals("COM3 9600 baud", terminal.getSettingsSummary());
		assertEquals(1, terminals("COM3"));
		// Hides every terminal view so the workbench has none left open.
		ui(() -> {
			for (IViewReference v : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
				if (v.getId().equals(VIEW)) {
					v.getPage().hideView(v);
				}
			}
		});
	}

	@Test
	public void tabsKeepWhatTheyApply() throws Exception {
		// The applied configuration is expected to name "app" as its project, the project in the
		// second image's workspace path, so it must exist and be open.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		ILaunchConfigurationWorkingCopy in = configuration("in");
		in.setAttribute("IMAGES", List.of("1", "a"));
		in.setAttribute("FILES", Map.of("1", "/images/one.bin", "a", "${workspace_loc:/app/two.bin}"));
		in.setAttribute("CONNECTIONS", Map.of("1", "COM3, COM32", "a", "COM4"));
		in.setAttribute("EEPROM_MODE", Map.of("1", "ERASE_ALL", "a", "LOAD_IMAGE"));
		// Image "1" erases the EEPROM, so its file entry is empty but must still round-trip.
		in.setAttribute("EEPROM_FILE", Map.of("1", "", "a", "/images/eeprom.bin"));
		in.setAttribute("PORT_LIST", List.of("COM3", "COM32"));
		in.setAttribute("BAUD_RATE", "57600");
		ILaunchConfigurationWorkingCopy out = configuration("out");
		ILaunchConfigurationWorkingCopy empty = configuration("empty");
		empty.setAttribute("BAUD_RATE", "9600");
		// One-element array lets the UI-thread lambda hand its result back to the test thread.
		boolean[] editable = new boolean[1];

		ui(() -> {
			Shell shell = new Shell();
			ProgramTabGroup group = new ProgramTabGroup();
			// Tab controls must exist on a shell before initializeFrom can fill them.
			group.createTabs(null, ILaunchManager.RUN_MODE);
			for (ILaunchConfigurationTab tab : group.getTabs()) {
				tab.createControl(shell);
			}
			group.initializeFrom(in);
			// Image "a" uses LOAD_IMAGE, so the field showing its EEPROM file should be enabled.
			editable[0] = controls(shell).stream().anyMatch(c -> c instanceof Text
					&& ((Text) c).getText().equals("/images/eeprom.bin") && c.isEnabled());
			// Applied to a fresh copy, so every attribute compared below must come from the tabs,
			// not from "in".
			group.performApply(out);
			// An empty Console field names no port; a rate missing from the list is kept
			group.getTabs()[2].initializeFrom(empty);
			group.getTabs()[2].performApply(empty);
			group.dispose();
			shell.dispose();
		});

		for (String list : new String[] { "IMAGES", "PORT_LIST" }) {
			assertEquals(list, in.getAttribute(list, List.of()), out.getAttribute(list, List.of()));
		}
		for (String map : new String[] { "FILES", "CONNECTIONS", "EEPROM_MODE", "EEPROM_FILE" }) {
			assertEquals(map, in.getAttribute(map, Map.of()), out.getAttribute(map, Map.of()));
		}
		// The default "none" tells a missing attribute apart from an empty list that was written.
		assertEquals(List.of(), empty.getAttribute("PORT_LIST", List.of("none")));
		assertEquals("9600", empty.getAttribute("BAUD_RATE", ""));
		// The EEPROM file of a loaded image can be edited
		assertTrue(editable[0]);
		assertEquals("57600", out.getAttribute("BAUD_RATE", ""));
		assertEquals("app", out.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
	}
}
