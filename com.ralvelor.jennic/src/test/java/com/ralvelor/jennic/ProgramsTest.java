/*
 * Runs the library's sample programs against fresh device files and checks what they print, and,
 * for the programming sample, that the flash file starts with the written image.
 */
package com.ralvelor.jennic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ProgramsTest {

	@Test
	public void findDevicesPrintsEachPortWithChipAndMac() throws Exception {
		Devices.create("COM3", "COM32");
		String out = Devices.output(() -> FindDevices.main(new String[0]));
		// The (?s) flag lets .* cross newlines, so each port's line, with its name, chip and
		// 16-digit hex MAC, may sit anywhere in the output.
		assertTrue(out, out.matches("(?s).*\\s+COM3 :\\s+JN5168 - [0-9a-f]{16}\n.*"));
		assertTrue(out, out.matches("(?s).*\\s+COM32 :\\s+JN5168 - [0-9a-f]{16}\n.*"));
	}

	@Test
	public void testLibraryProgramsTheImageOntoCom32() throws Exception {
		Devices.create("COM32");
		byte[] image = Devices.image(new File("C:/Sandboxes/JenNet-IP_4065_v934/Binaries/AT_JIP_JN5168_Test.bin"), 50000);
		String out = Devices.output(() -> TestLibrary.main(new String[0]));
		assertTrue(out, out.matches("(?s)\\s+COM32 :\\s+JN5168 - [0-9a-f]{16}\nProgrammed in \\d+ ms\n"));
		byte[] flash = Files.readAllBytes(Devices.device("COM32").toPath());
		assertArrayEquals(image, Arrays.copyOf(flash, image.length));
	}
}
