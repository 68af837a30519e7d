/*
 * Exercises Programmer against device files COM3 and COM4; before each test a connection is opened
 * on COM3 and its chip details are read, and it is closed afterwards. Tests cover flash
 * programming, verifying and dumping, aborting through the progress callback, the two EEPROM erase
 * modes, a MAC that survives reconnecting, and opening a bad port.
 */
package com.ralvelor.jennic.programmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.jennic.Devices;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProgrammerTest {
	private Programmer prg;
	private Connection conn;

	@Before
	public void open() throws IOException {
		Devices.create("COM3", "COM4");
		prg = new Programmer();
		conn = new Connection("COM3", ConnectionType.SERIAL);
		prg.openConnection(conn);
		prg.readChipDetails();
	}

	@After
	public void close() throws IOException {
		prg.closeConnection();
	}

	/** Records the messages and stops with the given answer at the given call. */
	private static class Recorder implements Interface {
		final List<String> messages = new ArrayList<>();
		/**
		 * A stopAt of -1 never equals the call count, so by default every progress call answers
		 * OK.
		 */
		int calls, stopAt = -1;

		@Override
		public Status progress(String stage, String message, int total, int position) {
			// A message is kept only when it differs from the last one, so repeated reports of one
			// stage count once.
			if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(message)) {
				messages.add(message);
			}
			// The post-increment compares the count before this call: with stopAt 3 the fourth
			// call answers ABORTED and calls ends at 4.
			return calls++ == stopAt ? Status.ABORTED : Status.OK;
		}

		@Override
		public Status confirm(String title, String message) {
			return Status.OK;
		}
	}

	@Test
	public void programVerifyAndDumpGiveTheImageBack() throws IOException {
		byte[] image = Devices.image(new File("images/app.bin"), 70000);
		ByteBuffer buffer = ByteBuffer.allocateDirect(image.length).put(image);
		prg.openFirmware(buffer);
		assertEquals(image.length, prg.getFirmwareInfo().getImageLength());
		assertEquals(1, prg.getFirmwareInfo().getFlags().getBRawImage());

		Recorder progress = new Recorder();
		prg.programFlash(progress);
		prg.verifyFlash(progress);
		prg.saveFlash("dump.bin", progress);
		prg.closeFirmware();

		assertEquals(Arrays.asList("Erasing flash", "Programming flash", "Verifying flash", "Reading flash"), progress.messages);
		byte[] dump = Files.readAllBytes(new File("dump.bin").toPath());
		// The dump covers the whole first flash, so only its leading image.length bytes are
		// compared with the image.
		assertEquals(prg.getChipDetails().getFlashDetails()[0].getFlashSize(), dump.length);
		assertArrayEquals(image, Arrays.copyOf(dump, image.length));
	}

	@Test
	public void verifyFailsOnADifferentImage() throws IOException {
		// The image is written to disk but not to the device, so the fresh flash can't match it.
		Devices.image(new File("images/other.bin"), 1000);
		prg.openFirmware("images/other.bin");
		try {
			prg.verifyFlash(null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("verification failed"));
		}
	}

	@Test
	public void abortedCallbackStopsWithIOException() throws IOException {
		Devices.image(new File("images/app.bin"), 70000);
		prg.openFirmware("images/app.bin");
		Recorder progress = new Recorder();
		progress.stopAt = 3;
		try {
			prg.programFlash(progress);
			fail();
		} catch (IOException e) {
			// Exactly four calls show that the fourth answer, ABORTED, ended programming at once.
			assertEquals(4, progress.calls);
		}
	}

	private static final int EEPROM_SIZE = 4096;

	/**
	 * Fills the EEPROM with zeros, erases it in the given mode and returns the contents read back.
	 */
	private byte[] eepromAfterErase(EepromEraseMode mode) throws IOException {
		File full = new File("eeprom.bin");
		Files.write(full.toPath(), new byte[EEPROM_SIZE]);
		prg.programEeprom(full.getPath(), null);
		prg.eraseEeprom(mode, null);
		prg.saveEeprom("eeprom-dump.bin", null);
		return Files.readAllBytes(new File("eeprom-dump.bin").toPath());
	}

	@Test
	public void eepromEraseModesDiffer() throws IOException {
		byte[] pdm = eepromAfterErase(EepromEraseMode.EEPROM_PDM);
		byte[] all = eepromAfterErase(EepromEraseMode.EEPROM_ALL);
		assertEquals(EEPROM_SIZE, all.length);
		for (byte b : all) {
			assertEquals((byte) 0xFF, b);
		}
		// PDM mode erases the start but leaves the last byte at zero, while ALL mode turns every
		// byte to 0xFF.
		assertEquals((byte) 0xFF, pdm[0]);
		assertEquals(0, pdm[EEPROM_SIZE - 1]);
	}

	@Test
	public void macAddressSetIsReportedAndKept() throws IOException {
		prg.setMacAddress(0x0011223344556677L, null);
		assertEquals(0x0011223344556677L, prg.getChipDetails().getMacAddress());
		// Reopening the same connection and reading the details again shows the MAC was written to
		// the device, not only held in memory.
		prg.closeConnection();
		prg.openConnection(conn);
		prg.readChipDetails();
		assertEquals(0x0011223344556677L, prg.getChipDetails().getMacAddress());
		assertEquals(-1, prg.getUserData(2, null)[3]);
		assertEquals(4, prg.getAesKey(null).length);
	}

	@Test
	public void openingAnUnknownOrBusyPortFails() throws IOException {
		Programmer other = new Programmer();
		// COM9 has no device file and COM3 is already open by this test's programmer, so both must
		// fail with a message; COM4 is free and opens.
		for (String port : new String[] { "COM9", "COM3" }) {
			try {
				other.openConnection(new Connection(port, ConnectionType.SERIAL));
				fail(port);
			} catch (IOException e) {
				assertFalse(e.getMessage().isEmpty());
			}
		}
		other.openConnection(new Connection("COM4", ConnectionType.SERIAL));
		other.closeConnection();
	}
}
