/*
 * Loads the programmer native library by name, then again from a stream of the built file, and
 * checks that the stream copy lands under tmp with the same length.
 */
package com.ralvelor.jennic;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class ResourceLoaderTest {

	@Test
	public void loadsFromTheLibraryPathAndFromAStream() throws Exception {
		ResourceLoader loader = new ResourceLoader();
		loader.loadLibrary("programmer");

		File built = new File(System.getProperty("java.library.path"), "libjprogrammer.so");
		loader.loadFromStream("libjprogrammer.so", new FileInputStream(built));
		File copy = new File("tmp", "libjprogrammer.so");
		assertTrue(copy.isFile() && copy.length() == built.length());
	}
}
