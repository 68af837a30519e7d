/*
 * Checks the claim rules of a fresh SerialService in each test: a free port is claimed and freed,
 * an owner whose listener agrees is asked once and gets the port back when the new claim is
 * released, and an owner that refuses or has no listener keeps the port while the claimant gets an
 * IOException.
 */
package com.ralvelor.bsn.service.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SerialServiceTest {
	private final ISerialService service = new SerialService();

	/** A listener that answers requests as told and records what it is told. */
	private static class Owner implements ISerialService.IComPortListener {
		final boolean lends;
		/**
		 * Records each callback in order as text, for example "request COM3" then "return COM3",
		 * so a test checks both which calls came and in what order.
		 */
		final List<String> calls = new ArrayList<>();

		Owner(boolean lends) {
			this.lends = lends;
		}

		@Override
		public boolean requestPort(String port) {
			calls.add("request " + port);
			return lends;
		}

		@Override
		public void returnPort(String port) {
			calls.add("return " + port);
		}
	}

	@Test
	public void freePortIsClaimedAndReleased() throws IOException {
		ISerialService.IComPort port = service.claimPort("COM3", null);
		assertEquals("COM3", port.getName());
		assertSame(port, service.getCurrentOwner("COM3"));
		assertNull(service.getCurrentOwner("COM4"));
		service.releasePort(port);
		assertNull(service.getCurrentOwner("COM3"));
	}

	@Test
	public void ownerThatLendsGetsThePortBackOnRelease() throws IOException {
		Owner terminal = new Owner(true);
		ISerialService.IComPort first = service.claimPort("COM3", terminal);
		ISerialService.IComPort job = service.claimPort("COM3", null);
		assertSame(job, service.getCurrentOwner("COM3"));
		assertEquals(List.of("request COM3"), terminal.calls);
		service.releasePort(job);
		assertSame(first, service.getCurrentOwner("COM3"));
		assertEquals(List.of("request COM3", "return COM3"), terminal.calls);
	}

	@Test
	public void ownerThatRefusesOrHasNoListenerKeepsThePort() throws IOException {
		// Runs the same check for a refusing listener and for a null one; each round releases its
		// claim so the next starts on a free port.
		for (Owner owner : new Owner[] { new Owner(false), null }) {
			ISerialService.IComPort held = service.claimPort("COM3", owner);
			try {
				service.claimPort("COM3", new Owner(true));
				fail();
			} catch (IOException e) {
				assertSame(held, service.getCurrentOwner("COM3"));
			}
			service.releasePort(held);
		}
	}
}
