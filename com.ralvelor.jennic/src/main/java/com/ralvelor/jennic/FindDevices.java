/*
 * Probes every listed connection on a separate thread and prints the connection name, chip name
 * and MAC address each device reports. Each thread builds its own Programmer and uses only the
 * Connection it was handed, so lines appear in the order the threads finish. progress and confirm
 * echo their text to standard output and return Status.OK.
 */
package com.ralvelor.jennic;

import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.Interface;
import com.ralvelor.jennic.programmer.Programmer;
import com.ralvelor.jennic.programmer.Status;

import java.io.IOException;

public class FindDevices implements Interface {
	
	public static void main(String[] args) {
		FindDevices lib = new FindDevices();
		try {
			lib.runTest();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void runTest() throws IOException {
		Programmer prg = new Programmer();

		for (final Connection conn : prg.listConnections()) {
			new Thread(new Runnable() {
				public void run() {
					Programmer prg = new Programmer();
					conn.getDetails().getSerialProperties().setBaudRate(38400L);
					try {
						prg.openConnection(conn);
						try {
							prg.readChipDetails();
							// %016x pads the MAC to 16 hex digits, so a value of 0x1A prints as
							// 000000000000001a.
							System.out.format("%8s : %10s - %016x\n", 
									conn.getName(), 
									prg.getChipDetails().getChipName(), 
									prg.getChipDetails().getMacAddress());
						} catch (IOException e) {
							System.err.format("%8s : %s\n", conn.getName(), e.getMessage());
						} finally {
							// Runs whether or not reading the details succeeded, so the connection
							// is closed on both paths.
							prg.closeConnection();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}).start();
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
