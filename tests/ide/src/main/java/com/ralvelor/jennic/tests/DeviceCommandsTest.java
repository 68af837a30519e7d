/*
 * Drives the UI bundle's device dialogs through their commands, then checks the devices and the
 * saved dialog settings. Each test starts with fresh devices on COM3 and COM32. It seeds the
 * settings the dialog reads, runs the command and works the dialog's shell, then opens the device
 * directly through device to check flash, EEPROM and MAC.
 */
package com.ralvelor.jennic.tests;

import static com.ralvelor.jennic.tests.UI.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.programmer.EepromEraseMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/** Device Info, Program Device and Read Device, run from their commands. */
public class DeviceCommandsTest {
	private static final String UI_BUNDLE = "com.ralvelor.bsn.jmp.ui";

	@Before
	public void setUp() throws IOException {
		devices("COM3", "COM32");
	}

	/**
	 * Reads the MAC of the device on the port; the one-element array carries the value out of the
	 * lambda, whose captured locals must be effectively final.
	 */
	private static long mac(String port) throws IOException {
		long[] mac = new long[1];
		device(port, prg -> mac[0] = prg.getChipDetails().getMacAddress());
		return mac[0];
	}

	@Test
	public void deviceInfoShowsThePickedDeviceAndRemembersPortAndBaud() throws IOException {
		// Hex with a colon after each pair but the last; 0011223344556677 becomes
		// 00:11:22:33:44:55:66:77, the form the dialog is expected to show.
		String mac = String.format("%016X", mac("COM3")).replaceAll("(..)(?!$)", "$1:");
		String otherMac = String.format("%016X", mac("COM32")).replaceAll("(..)(?!$)", "$1:");
		// Seeding the saved port makes the dialog open on COM3.
		settings(UI_BUNDLE).put("jmp.prog.port", "COM3");
		command("com.ralvelor.bsn.jmp.ui.info");
		Shell shell = shell("InfoDialog");

		List<String> texts = texts(shell);
		for (String expected : new String[] { "JN5168", "0x10008686", mac, "0x00080006", "32 KiB", "4096 B",
				"FFFFFFFF", "DEFAULT", "Default", "Library: 1.0 (device stand-in)" }) {
			assertTrue(expected + " in " + texts, texts.contains(expected));
		}
		// Picking another port reads the device behind it on the same programmer
		select(shell, "COM32");
		// Waits until COM32's MAC appears in the dialog rather than checking right after the
		// selection.
		waitFor("the MAC of COM32", () -> texts(shell).contains(otherMac));
		select(shell, "115200");
		press(shell, "OK");
		assertEquals("COM32", settings(UI_BUNDLE).get("jmp.prog.port"));
		assertEquals("115200", settings(UI_BUNDLE).get("jmp.prog.baud"));
	}

	@Test
	public void programDeviceWritesTheImageAppliesEepromModeAndNewMac() throws IOException {
		File zeros = image("zeros.bin", 0);
		// A 4096-byte zero EEPROM lets the later all-0xFF check show that ERASE_ALL ran.
		Files.write(zeros.toPath(), new byte[4096]);
		device("COM32", prg -> prg.programEeprom(zeros.getPath(), null));
		File image = image("program.bin", 40000);
		IDialogSettings settings = settings(UI_BUNDLE);
		settings.put("jmp.prog.port", "COM32");
		settings.put("jmp.prog.image.filelist", new String[] { image.getPath() });
		settings.put("jmp.prog.eeprom.mode", "ERASE_ALL");

		// A port that another holds is named in the error
		ISerialService.IComPort held = service().claimPort("COM32", null);
		command("com.ralvelor.bsn.jmp.ui.program");
		Shell busy = shell("ProgramDialog");
		assertTrue(texts(busy).toString(), texts(busy).toString().contains("Failed to read chip details on COM32"));
		press(busy, "Cancel");
		service().releasePort(held);

		command("com.ralvelor.bsn.jmp.ui.program");
		Shell shell = shell("ProgramDialog");
		assertTrue(texts(shell).toString(), texts(shell).contains("Found JN5168 device with 32k RAM and 256k Flash"));
		press(shell, "Set new MAC address");
		Text first = ui(() -> {
			List<Text> fields = new ArrayList<>();
			for (Control c : controls(shell)) {
				// Only the two-character fields get values, 11, 22, 33 and so on in the order
				// found, which the later check expects as 0x1122334455667788.
				if (c instanceof Text && ((Text) c).getText().length() == 2) {
					((Text) c).setText(String.format("%d%d", fields.size() + 1, fields.size() + 1));
					fields.add((Text) c);
				}
			}
			return fields.get(0);
		});
		// A field that is no byte keeps the dialog open
		ui(() -> first.setText("1FF"));
		press(shell, "Program");
		assertTrue(texts(shell).toString(), texts(shell).toString().contains("1FF is not a MAC address byte"));
		ui(() -> first.setText("11"));
		press(shell, "Program");
		waitForJob("Programming Device COM32");

		File flash = image("flash.bin", 0), eeprom = image("eeprom.bin", 0);
		long[] mac = new long[1];
		device("COM32", prg -> {
			prg.saveFlash(flash.getPath(), null);
			prg.saveEeprom(eeprom.getPath(), null);
			mac[0] = prg.getChipDetails().getMacAddress();
		});
		// Only the image's length of flash is compared, since the flash dump is larger.
		assertArrayEquals(read(image), Arrays.copyOf(read(flash), (int) image.length()));
		for (byte b : read(eeprom)) {
			assertEquals((byte) 0xFF, b);
		}
		assertEquals(0x1122334455667788L, mac[0]);
		assertEquals(image.getPath(), settings.getArray("jmp.prog.image.filelist")[0]);
		assertEquals("ERASE_ALL", settings.get("jmp.prog.eeprom.mode"));
		device("COM32", prg -> prg.eraseEeprom(EepromEraseMode.EEPROM_ALL, null));
	}

	@Test
	public void readDeviceWritesFlashAndEepromUnderTheMacName() throws IOException {
		File image = image("read.bin", 20000);
		device("COM3", prg -> {
			prg.openFirmware(image.getPath());
			prg.programFlash(null);
		});
		// Lower-case 16-digit hex MAC, the form ${mac} is expected to expand to in the file names.
		String mac = String.format("%016x", mac("COM3"));
		File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		// A mistyped variable leaves the name as it is, and ${mac} expands again on the next read
		readDevice(new File(root, "flash-${mca}.bin").getPath(), new File(root, "eeprom-${mca}.bin").getPath());
		assertTrue(new File(root, "flash-${mca}.bin").exists());
		readDevice("${workspace_loc}/flash-${mac}.bin", "${workspace_loc}/eeprom-${mac}.bin");

		byte[] flash = read(new File(root, "flash-" + mac + ".bin"));
		// The full 256 KiB flash dump, matching the 256k Flash the program dialog reports, with
		// the image at its start.
		assertEquals(256 * 1024, flash.length);
		assertArrayEquals(read(image), Arrays.copyOf(flash, (int) image.length()));
		assertEquals(4096, read(new File(root, "eeprom-" + mac + ".bin")).length);
	}

	/**
	 * Seeds the port and both file lists, runs Read with Read EEPROM pressed first, and waits for
	 * the read job on COM3.
	 */
	private static void readDevice(String flash, String eeprom) {
		IDialogSettings settings = settings(UI_BUNDLE);
		settings.put("jmp.prog.port", "COM3");
		settings.put("jmp.read.flash.filelist", new String[] { flash });
		settings.put("jmp.read.eeprom.filelist", new String[] { eeprom });

		command("com.ralvelor.bsn.jmp.ui.read");
		Shell shell = shell("ReadDialog");
		press(shell, "Read EEPROM");
		press(shell, "Read");
		waitForJob("Reading Device COM3");
	}
}
