package com.belsaria.modbus.poller;

import java.util.EventObject;

/**
 * Interface to create a listener to PollerTimer
 *
 */
public interface IPollerTimerListener {

	/**
	 * Method called when time out is reached
	 * @param evt
	 */
	public void timerExpired(EventObject evt);
}
