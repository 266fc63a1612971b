/*
 * Runs the Modbus client classes two ways: against a Device started once for the class, where
 * values written in a test are read back, and against Frame, a transport that hands back one fixed
 * reply, where each malformed reply must come out as MODBUS_ERROR. The static port chosen by
 * startDevice feeds the per-test master field and is reused by ModbusPollerTest.
 */
package com.belsaria.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import device.Device;

/** ModbusMaster, ModbusIdent and ModbusUtil against the device stand-in on a free port. */
public class ModbusMasterTest {

	static Device device;
	public static int port;
	/**
	 * Initialised per test instance, which JUnit creates after startDevice has set port.
	 */
	ModbusMaster master = new ModbusMaster(new ModbusTCP("127.0.0.1", port));

	@BeforeClass
	public static void startDevice() throws Exception {
		int[] ports = new int[3];
		for (int i = 0; i < 3; i++) {
			// Port 0 lets the system pick a free port; the socket closes at once so the Device can
			// bind that number.
			try (ServerSocket socket = new ServerSocket(0)) {
				ports[i] = socket.getLocalPort();
			}
		}
		port = ports[0];
		device = new Device(new File("."), "wwwroot", ports[0], ports[1], ports[2]);
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		device.stop();
	}

	static long[] first(long[] values, int count) {
		return Arrays.copyOf(values, count);
	}

	@Test
	public void readsAndWritesEachKind() {
		long[] read = new long[8];
		assertEquals(0, master.writeCoils(1, 10, 3, new long[] { 1, 0, 1 }));
		assertEquals(3, master.readCoils(1, 10, 3, read));
		assertArrayEquals(new long[] { 1, 0, 1 }, first(read, 3));
		// Inputs 9..11 read 0,1,0 after coils 10..12 were set to 1,0,1, which holds when the
		// Device serves discrete inputs from the coil bits, just as input registers mirror holding
		// registers below.
		assertEquals(3, master.readDiscreteInput(1, 9, 3, read));
		assertArrayEquals(new long[] { 0, 1, 0 }, first(read, 3));
		assertEquals(0, master.writeRegisters(1, 20, 2, new long[] { 300, 65535 }));
		assertEquals(2, master.readRegisters(1, 20, 2, read));
		assertArrayEquals(new long[] { 300, 65535 }, first(read, 2));
		assertEquals(2, master.readInputRegisters(1, 20, 2, read));
		assertArrayEquals(new long[] { 300, 65535 }, first(read, 2));
		byte[] answer = new byte[8];
		// Request: function 3, start 0x0014, quantity 1; answer: function 3, byte count 2, then
		// 0x01 0x2C = 1*256 + 44 = 300, the value written to register 20.
		assertEquals(4, master.directRequest(1, 5, new byte[] { 3, 0, 20, 0, 1 }, answer));
		assertArrayEquals(new byte[] { 3, 2, 1, 44 }, Arrays.copyOf(answer, 4));
	}

	@Test
	public void int32PlainAndSwapped() {
		long[] read = new long[4];
		assertEquals(0, master.writeInt32(1, 30, 1, new long[] { 70000 }, false));
		master.readRegisters(1, 30, 2, read);
		// 70000 = 1*65536 + 4464, so the unswapped order keeps the high word first; the swapped
		// write below stores 4464 then 1.
		assertArrayEquals(new long[] { 1, 4464 }, first(read, 2));
		assertEquals(1, master.readRegisters32(1, 30, 1, read, false));
		assertEquals(70000, read[0]);
		assertEquals(0, master.writeInt32(1, 40, 1, new long[] { 70000 }, true));
		master.readRegisters(1, 40, 2, read);
		assertArrayEquals(new long[] { 4464, 1 }, first(read, 2));
		assertEquals(1, master.readRegisters32(1, 40, 1, read, true));
		assertEquals(70000, read[0]);
	}

	@Test
	public void argumentChecks() {
		long[] data = new long[256];
		// Each call is expected to throw: unit 256 or -1, address 65536 or -1, count 0, 124
		// registers to write, 62 int32 values (124 registers), 126 input registers, 2001 inputs,
		// 1969 coils, and direct requests with unit 256 or a second argument of 0.
		Runnable[] calls = { () -> master.writeRegisters(256, 0, 1, data), () -> master.writeRegisters(1, 65536, 1, data),
			() -> master.writeRegisters(1, 0, 124, data), () -> master.writeInt32(1, 0, 62, data, false),
			() -> master.writeRegisters(1, 0, 0, data), () -> master.readRegisters(1, -1, 1, data),
			() -> master.readInputRegisters(1, 0, 126, data), () -> master.readCoils(-1, 0, 1, data),
			() -> master.readDiscreteInput(1, 0, 2001, data), () -> master.writeCoils(1, 0, 1969, data),
			() -> master.writeCoils(1, -1, 1, data), () -> master.directRequest(256, 1, new byte[1], new byte[1]),
			() -> master.directRequest(1, 0, new byte[1], new byte[1]) };
		for (int i = 0; i < calls.length; i++) {
			try {
				calls[i].run();
				// The AssertionError from fail is not taken by this catch, so a call that returns
				// normally fails the test with its index.
				fail("call " + i);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void readsTheProtocolsCoilMaximum() {
		assertEquals(2000, master.readCoils(1, 0, 2000, new long[2000]));
	}

	@Test
	public void transportWithoutConnectionReportsErrors() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ModbusTCP refused = new ModbusTCP("127.0.0.1", closedPort);
		// The constructor connects at once: the refusal shows before any open call.
		assertEquals(IModbusTransport.ERROR_CONN, refused.getLastError());
		assertEquals(-1, refused.receive(new ModbusMessage()));
		ModbusTCP closed = new ModbusTCP("127.0.0.1", port);
		assertEquals(IModbusTransport.ERROR_OK, closed.getLastError());
		closed.close();
		assertEquals(-1, closed.send(new ModbusMessage()));
		assertEquals(-1, closed.receive(new ModbusMessage()));
	}

	/** A transport answering one fixed frame. */
	static class Frame implements IModbusTransport {
		byte[] frame;
		int status;
		Frame(int status, int... bytes) {
			this.status = status;
			frame = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
		}
		public int open() { return 0; }
		public int close() { return 0; }
		public int send(ModbusMessage message) { return 0; }
		/**
		 * Ignores the request and copies the frame into the message buffer, returning the preset
		 * status.
		 */
		public int receive(ModbusMessage message) {
			System.arraycopy(frame, 0, message.m_buffer, 0, frame.length);
			message.m_length = frame.length;
			return status;
		}
	}

	@Test
	public void badResponsesAreErrors() {
		// Taken as unit, function, byte count, data, these answers to reading two registers from
		// unit 1 are in turn an exception reply (0x83), another unit, a reply cut after the
		// function, a byte count of 4 over two data bytes, and function 4.
		Frame[] frames = { new Frame(0, 1, 0x83, 2), new Frame(0, 2, 3, 4, 0, 1, 0, 2), new Frame(0, 1, 3),
			new Frame(0, 1, 3, 4, 0, 1), new Frame(0, 1, 4, 4, 0, 1, 0, 2) };
		for (Frame frame : frames) {
			assertEquals(ModbusConst.MODBUS_ERROR, new ModbusMaster(frame).readRegisters(1, 0, 2, new long[2]));
		}
		assertEquals(ModbusConst.MODBUS_ERROR, new ModbusMaster(new Frame(0, 1, 0x8F, 1)).writeCoils(1, 0, 1, new long[1]));
		assertEquals(ModbusConst.MODBUS_ERROR, new ModbusMaster(new Frame(0, 1, 0x10, 0, 9, 0, 1)).writeRegisters(1, 0, 1, new long[1]));
		// A receive status of ERROR_CONN fails the read and leaves the master without a transport.
		ModbusMaster lost = new ModbusMaster(new Frame(IModbusTransport.ERROR_CONN));
		assertEquals(ModbusConst.MODBUS_ERROR, lost.readCoils(1, 0, 1, new long[1]));
		assertNull(lost.getTransport());
	}

	@Test
	public void identification() {
		ModbusIdentResp regular = new ModbusIdentResp();
		assertEquals(ModbusConst.MODBUS_SUCCESS, new ModbusIdent(master).readIdentification(regular, false));
		assertTrue(regular.getVendorName().length() > 0 && regular.getProductCode().length() > 0
			&& regular.getMajorMinorRevision().length() > 0 && regular.getVendorUrl().length() > 0
			&& regular.getProductName().length() > 0 && regular.getModelName().length() > 0
			&& regular.getUserApplicationName().length() > 0);
		ModbusIdentResp basic = new ModbusIdentResp();
		new ModbusIdent(master).readIdentification(basic, true);
		assertEquals(regular.getMajorMinorRevision(), basic.getMajorMinorRevision());
		assertEquals("", basic.getModelName());
		int[] frame = new int[10 + 128];
		System.arraycopy(new int[] { 0, 0x2B, 0x0E, 2, 1, 0, 0, 1, 0, 128 }, 0, frame, 0, 10);
		Arrays.fill(frame, 10, frame.length, 0xE9);
		ModbusIdentResp large = new ModbusIdentResp();
		new ModbusIdent(new ModbusMaster(new Frame(0, frame))).readIdentification(large, false);
		// The length byte 128 is read unsigned, and each 0xE9 byte decodes to é, as in ISO-8859-1.
		assertEquals("\u00e9".repeat(128), large.getVendorName());
	}

	@Test
	public void hexDumps() {
		assertEquals("FF", ModbusUtil.toHex((byte) -1));
		assertEquals("05", ModbusUtil.toHex((byte) 5));
		assertEquals("0ABC", ModbusUtil.toHex((short) 0xABC));
		assertEquals("FFFE", ModbusUtil.toHex((short) -2));
		byte[] buffer = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Four-digit hex offsets, eight bytes a line, each byte followed by a space.
		assertEquals("0000: 00 01 02 03 04 05 06 07 \n0008: 08 09 ", ModbusUtil.toHex(buffer, 10));
	}
}
