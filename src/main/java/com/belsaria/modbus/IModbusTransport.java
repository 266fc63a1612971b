package com.belsaria.modbus;

public interface IModbusTransport {

	/**
	 * Status codes for open, close, send and receive: zero is success and any negative value is a
	 * failure.
	 */
	public final static int ERROR_OK      =  0;
	public final static int ERROR_CONN    = -1;
	public final static int ERROR_TIMEOUT = -2;

	/**
	 * open communication port
	 * @return
	 */
	public int open();
	/**
	 * close communication port
	 * @return
	 */
	public int close();

	/**
	 * send buffer
	 * @return
	 */
	public int send(ModbusMessage message);
	/**
	 * receive buffer
	 * @param message : message filled with the received frame
	 * @return
	 */
	public int receive(ModbusMessage message);

}
