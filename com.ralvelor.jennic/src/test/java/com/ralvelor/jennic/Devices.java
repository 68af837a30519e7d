/*
 * Test helpers that reset the folder named by the PROGRAMMER_DEVICES environment variable to one
 * empty file per port, write repeatable random images, and capture what a program's main prints to
 * standard output.
 */
package com.ralvelor.jennic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Test helper: new stand-in devices in the folder named by PROGRAMMER_DEVICES, and the output of
 * a program's main, waiting for the threads it started.
 */
public class Devices {

	public static void create(String... ports) throws IOException {
		File dir = new File(System.getenv("PROGRAMMER_DEVICES"));
		dir.mkdirs();
		// Empties the folder first, so ports left by an earlier test don't show up.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		for (String port : ports) {
			new File(dir, port).createNewFile();
		}
	}

	public static File device(String port) {
		return new File(System.getenv("PROGRAMMER_DEVICES"), port);
	}

	public static byte[] image(File file, int length) throws IOException {
		byte[] data = new byte[length];
		// Seeding with the length gives the same bytes on every run for a given size; two
		// 1000-byte images are identical.
		new Random(length).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	public interface Main {
		void run() throws Exception;
	}

	public static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Threads alive before main are noted, so only the ones it started are joined, each for at
		// most ten seconds.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t)) {
					t.join(10000);
				}
			}
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
