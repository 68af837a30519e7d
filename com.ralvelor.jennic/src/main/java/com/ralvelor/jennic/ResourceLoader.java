package com.ralvelor.jennic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a native library for the target platform.
 */
public class ResourceLoader {
	
	/**
	 * Load the required library, falling back to the copy bundled in the resources.
	 * 
	 * @param library the name of the library to load.
	 * @throws IOException
	 */
	public void loadLibrary(String library) throws IOException {
		
		// Try a standard Java load.
		try {
			// A library found on java.library.path is loaded here and the method returns; only an
			// UnsatisfiedLinkError falls through to the bundled copy.
			System.loadLibrary(library);
			return;
		} catch (UnsatisfiedLinkError e) {
			// The platform extension is added to the name used from here on, e.g. "foo" becomes
			// "foo.dll" on Windows.
			library += getLibExtension();
		}
		
		// If that generates a resource error, try to load the library from the JAR resource.
		InputStream in = getClass().getResourceAsStream(library);
		if (in == null) {
			throw new IOException(String.format("Library %s not found", library));
		}

		// Without a leading slash, the resource name resolves relative to this class's package.
		loadFromStream(library, in);
	}

	/**
	 * Load a library file from a stream. The stream is copied to a file of the given name
	 * in the temporary folder, which is then loaded.
	 * 
	 * @param library
	 * @param in
	 * @throws IOException
	 */
	public void loadFromStream(String library, InputStream in) throws IOException {
		// Create the temporary folder and any temporary files.
		File tempDir = new File("tmp");
		tempDir.mkdirs();
		File tempFile = new File(tempDir, library);
		// "tmp" is relative to the working directory. An existing file of that name is truncated
		// and rewritten by the stream below.
		tempFile.createNewFile();
		
		// Copy the entire library file via some buffers.
		FileOutputStream out = new FileOutputStream(tempFile);
		try {
			byte buffer[] = new byte[256];
			int read = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Closed before System.load so the whole file is on disk when it is loaded.
			out.close();
			in.close();
		}

		
		// Perform the load.
		System.load(tempFile.getAbsolutePath());
	}
	
	
	/**
	 * Get the native library file extension for the current OS.
	 * 
	 * @return the extension, e.g. ".dll" on Windows and ".so" on Linux.
	 */
	private String getLibExtension() {
		String os = System.getProperty("os.name");
		
		if (os.toLowerCase().startsWith("windows")) {
			return ".dll";
		}
		
		// Elsewhere the extension that this JVM gives native libraries.
		String name = System.mapLibraryName("");
		return name.substring(name.lastIndexOf('.'));
	}

}
