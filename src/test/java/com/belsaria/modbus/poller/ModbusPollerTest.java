/*
 * Checks the interval bounds of PollerTimer and its listener firing on the timer's own thread,
 * then drives ModbusPoller by hand against a fresh Device, collecting each property change as one
 * string of name, user id, reference and data.
 */
package com.belsaria.modbus.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belsaria.modbus.ModbusMaster;
import com.belsaria.modbus.ModbusMasterTest;
import com.belsaria.modbus.ModbusTCP;

/** PollerTimer and ModbusPoller, the poller against the device stand-in. */
public class ModbusPollerTest {

	@Test
	public void timerFiresListenersAndClampsInterval() throws Exception {
		PollerTimer timer = new PollerTimer();
		timer.setTimerInterval(1);
		// Intervals are clamped: 1 ms becomes 10 and ten million becomes 600000.
		assertEquals(10, timer.getTimerInterval());
		timer.setTimerInterval(10000000);
		assertEquals(600000, timer.getTimerInterval());
		timer.setTimerInterval(10);
		CountDownLatch ticks = new CountDownLatch(3);
		timer.addListener(event -> ticks.countDown());
		timer.start();
		assertTrue(ticks.await(2, TimeUnit.SECONDS));
		timer.stop();
	}

	@Test
	public void timerFiresTheOthersWhenAListenerRemovesItself() throws Exception {
		PollerTimer timer = new PollerTimer();
		// With a 60 s interval the 2 s wait can only pass on a tick fired as soon as start runs;
		// the first listener removes itself during that tick and the second must still be called.
		timer.setTimerInterval(60000);
		CountDownLatch second = new CountDownLatch(1);
		timer.addListener(new IPollerTimerListener() {
			public void timerExpired(EventObject event) {
				timer.removeListener(this);
			}
		});
		timer.addListener(event -> second.countDown());
		timer.start();
		assertTrue(second.await(2, TimeUnit.SECONDS));
		timer.stop();
	}

	@Test
	public void pollerFiresValueComErrorAndNoConnection() throws Exception {
		// Restarts the Device through ModbusMasterTest, which sets the static port used here.
		ModbusMasterTest.startDevice();
		try {
			ModbusMaster master = new ModbusMaster(new ModbusTCP("127.0.0.1", ModbusMasterTest.port));
			master.writeRegisters(0, 50, 2, new long[] { 7, 8 });
			List<String> events = new ArrayList<String>();
			ModbusPoller poller = new ModbusPoller(3, 0);
			poller.addListener(event -> {
				ModbusPollerEvent value = (ModbusPollerEvent) event.getNewValue();
				events.add(event.getPropertyName() + " " + value.getUserId() + " " + value.getRef() + " "
					+ (value.getData() == null ? "-" : Arrays.toString(Arrays.copyOf(value.getData(), value.getDataLength()))));
			});
			poller.setModbusMaster(master);
			poller.init(ModbusPoller.getPollerType("register"), 50, 2);
			poller.resume();
			// Calling timerExpired directly runs each poll on the test thread, so the list is
			// complete before the assert.
			poller.timerExpired(null);
			// Two registers from 65535 run past the last address, giving COM_ERROR; a null master
			// then gives NO_TCP_CNX.
			poller.init(ModbusPoller.STR_READ_REGISTERS, 65535, 2);
			poller.timerExpired(null);
			poller.setModbusMaster(null);
			poller.timerExpired(null);
			assertEquals(Arrays.asList("VALUE 3 50 [7, 8]", "COM_ERROR 3 65535 -", "NO_TCP_CNX 3 65535 -"), events);
		} finally {
			ModbusMasterTest.stopDevice();
		}
	}
}
