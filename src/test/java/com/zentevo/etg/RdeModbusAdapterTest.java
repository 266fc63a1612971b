/*
 * Animates a table of six rows against a Device on port 502 and checks the values and statuses it
 * shows, writes made while animating, and recovery after the Device is stopped and started again.
 * Values are seeded with a separate master before the table is built; every check polls through
 * waitFor because updates come from the adapter's own thread.
 */
package com.zentevo.etg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belsaria.modbus.ModbusMaster;
import com.belsaria.modbus.ModbusTCP;

import device.Device;

/** Animation and writing through RdeETG, RdeModbusAdapter and the Modbus library, the stand-in on port 502. */
public class RdeModbusAdapterTest {

	Device device;
	RdeETG rde;

	Device startDevice() throws Exception {
		return new Device(new File("."), "wwwroot", 502, 0, 0);
	}

	@Before
	public void start() throws Exception {
		device = startDevice();
		ModbusMaster master = new ModbusMaster(new ModbusTCP("127.0.0.1", 502));
		// Seeds registers 100-101, a 32-bit 100000 at 200, coil 5 and register 7, which %IW7 reads
		// back as input register 7.
		master.writeRegisters(0, 100, 2, new long[] { 11, 22 });
		master.writeInt32(0, 200, 1, new long[] { 100000 }, false);
		master.writeCoils(0, 5, 1, new long[] { 1 });
		master.writeRegisters(0, 7, 1, new long[] { 77 });
		// Closes the seeding connection once the values are written.
		master.getTransport().close();
		rde = new RdeETG();
		rde.init();
		String[][] rows = { { "%MW100", "INT", "DECIMAL" }, { "%MW101", "INT", "DECIMAL" }, { "%MW200", "DINT", "DECIMAL" },
			{ "%M5", "BOOL", "BOOLEAN" }, { "%IW7", "INT", "DECIMAL" }, { "%MW9", "REAL", "DECIMAL" } };
		for (int row = 0; row < rows.length; row++) {
			rde.setModelCellValue(row, RdeETG.ADDRESS_COLUMN, rows[row][0]);
			rde.setModelCellValue(row, RdeETG.TYPE_COLUMN, rows[row][1]);
			rde.setModelCellValue(row, RdeETG.FORMAT_COLUMN, rows[row][2]);
			rde.setModelCellValue(row, RdeETG.READONLY_COLUMN, "false");
		}
		// Reloads the view from the rows just written to the model.
		rde.treeNodeSelected();
		Object rate = rde.find("rateField");
		rde.setString(rate, "text", "100");
		rde.execRate(rate);
	}

	@After
	public void stop() throws Exception {
		// Stops animation before the Device goes away.
		if (rde.isAnimate())
			rde.animateUnanimate();
		device.stop();
	}

	String cell(int row, int column) {
		return rde.getViewCellValue(row, column);
	}

	String message() {
		return rde.getString(rde.find("message"), "text");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// Checks up to 101 times, 50 ms apart, about five seconds in all, then asserts.
		for (int i = 0; i < 100 && !met; i++) {
			Thread.sleep(50);
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	String values() {
		StringBuilder values = new StringBuilder();
		for (int row = 0; row < 6; row++)
			values.append(cell(row, RdeETG.VALUE_COLUMN)).append('/').append(cell(row, RdeETG.STATUS_COLUMN)).append(' ');
		return values.toString();
	}

	@Test
	public void animateShowsValuesThenStops() throws Exception {
		rde.animateUnanimate();
		// Five supported rows make four requests, as the message reports.
		assertEquals("Started, number of requests = 4", message());
		// The REAL row is shown as Not supported; the other five rows read their seeded values.
		waitFor(() -> values().equals("11/OK 22/OK 100000/OK 1/OK 77/OK /Not supported "));
		waitFor(() -> rde.getString(rde.find("stat3"), "text").endsWith("ms"));
		rde.animateUnanimate();
		assertEquals("Stopped", message());
		assertFalse(rde.isAnimate());
	}

	@Test
	public void writeWhileAnimating() throws Exception {
		rde.animateUnanimate();
		waitFor(() -> cell(0, RdeETG.STATUS_COLUMN).equals("OK"));
		assertTrue(rde.setModelCellValue(0, RdeETG.VALUE_COLUMN, "1234"));
		assertTrue(rde.setModelCellValue(2, RdeETG.VALUE_COLUMN, "70000"));
		assertTrue(rde.setModelCellValue(3, RdeETG.VALUE_COLUMN, "0"));
		// 70000 exceeds 16 bits for the INT row, while the DINT row took it.
		assertFalse(rde.setModelCellValue(0, RdeETG.VALUE_COLUMN, "70000"));
		assertEquals("Invalid value to write, only unsigned 16 bits value authorized (0 to 65535)", message());
		// %IW7 is an input register, so it cannot be written.
		assertFalse(rde.setModelCellValue(4, RdeETG.VALUE_COLUMN, "5"));
		assertEquals("Can't write this kind of value", message());
		waitFor(() -> values().startsWith("1234/OK 22/OK 70000/OK 0/OK 77/OK"));
	}

	@Test
	public void lostDeviceIsReportedAndReconnected() throws Exception {
		rde.animateUnanimate();
		waitFor(() -> cell(0, RdeETG.VALUE_COLUMN).equals("11"));
		device.stop();
		waitFor(() -> message().startsWith("No TCP connection : trying to reconnect...") || message().startsWith("Com Error"));
		device = startDevice();
		// The new Device starts with no stored values, so reconnection shows zeros with status OK.
		waitFor(() -> values().startsWith("0/OK 0/OK 0/OK 0/OK 0/OK"));
	}
}
