/*
 * Programs one firmware image onto the device on a single serial port and reports how long erase
 * and program took. The port is opened at 38400 baud for readChipDetails, then raised to 1000000
 * baud through updateConnection before the flash steps. Whatever happens after opening, the
 * finally block drops back to 38400 and calls updateConnection again before closing. progress and
 * confirm echo to standard output and return Status.OK.
 */
package com.ralvelor.jennic;

import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.ConnectionType;
import com.ralvelor.jennic.programmer.Interface;
import com.ralvelor.jennic.programmer.Programmer;
import com.ralvelor.jennic.programmer.Status;

import java.io.IOException;

public class TestLibrary implements Interface {
	
	public static void main(String[] args) {
		TestLibrary lib = new TestLibrary();
		try {
			lib.runTest();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void runTest() throws IOException {
		Programmer prg = new Programmer();
		prg.openFirmware("C:/Sandboxes/JenNet-IP_4065_v934/Binaries/AT_JIP_JN5168_Test.bin");
		
		Connection conn = new Connection("COM32", ConnectionType.SERIAL);
		conn.getDetails().getSerialProperties().setBaudRate(38400L);
		
		try {
			prg.openConnection(conn);
			try {
				prg.readChipDetails();
				conn.getDetails().getSerialProperties().setBaudRate(1000000L);
				// The new rate is handed to the already open session through updateConnection
				// rather than by reopening the connection.
				prg.updateConnection(conn);

				long startTime = System.currentTimeMillis();
				
				// Time only the erase and program steps
				prg.eraseFlash(null);
				prg.programFlash(null);
				
				long endTime = System.currentTimeMillis();

				System.out.format("%8s : %10s - %016x\n", 
						conn.getName(), 
						prg.getChipDetails().getChipName(), 
						prg.getChipDetails().getMacAddress());
				
				System.out.format("Programmed in %d ms\n", endTime - startTime);
			} catch (IOException e) {
				// Errors from the chip steps print one line per port, while failures to open or
				// close reach the outer catch as a stack trace.
				System.err.format("%8s : %s\n", conn.getName(), e.getMessage());
			} finally {
				conn.getDetails().getSerialProperties().setBaudRate(38400L);
				try {
					prg.updateConnection(conn);
				} finally {
					// The nested finally closes the connection even if restoring the baud rate
					// throws.
					prg.closeConnection();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Status progress(String title, String text, int steps, int value) {
		System.out.format("%s %s: %d / %d\n", title, text, value, steps);
		return Status.OK;
	}

	@Override
	public Status confirm(String title, String text) {
		System.out.format("%s %s\n", title, text);
		return Status.OK;
	}
}
