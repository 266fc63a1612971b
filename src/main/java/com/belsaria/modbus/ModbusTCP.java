package com.belsaria.modbus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Handle stream for ModbusTCP protocol (internet)
 */
public class ModbusTCP implements IModbusTransport {

	public static final int MODBUS_TCP_PORT = 502;

	// Length of a modbus header
	public static final int	HEADER_LENGTH	   = 6;
	// Max data in modbus message
	public static final int	DATA_MAX           = 255;
	// Max length of a message ((6 bytes header of modbusTCP + Max data !)
	public static final int MAX_TRANSACTION_LENGTH = HEADER_LENGTH + DATA_MAX;

	public static final short	MODBUS_PROTID	= 0;

	private int m_status;             // Current status
	private String m_host;            // Host adress
	private int m_port;               // Port for transmission
	private Socket m_socket;          // Socket communication
	private int m_readTimeout =  60000;  // Read Timeout (ms)
	private int m_writeTimeout = 5000;   // Write Timeout (ms)

	private BufferedInputStream m_in;     // Input stream
	private BufferedOutputStream m_out;	  // Output stream

	// Reception Header
	private byte[] m_recvHeader = new byte[HEADER_LENGTH];
	// Emission Header
	private byte[] m_sendHeader = new byte[HEADER_LENGTH];


	/**
	 * Constructor
	 * 
	 * @param host  IP
	 * @param port  Port number, default TCP port for ModbusTCP is 502
	 */
	public ModbusTCP (String host, int port) {

		m_host = host;
		m_port = port;

		// A failed connect does not throw: the object is still built with no streams, so callers
		// must check getLastError(), and send() and receive() return -1 until open() succeeds.
		open();
	}


	public int getLastError() {
		return m_status;
	}


	/**
	 * Modbus TCP connection (equivalent to COM open)
	 * 
	 * @return 0 if no error, -1 in case of error
	 */
	public final int open() {

		// Create the socket
		try {
	    	// Connect to server
			m_socket = new Socket(m_host,m_port);
			// Disables Nagle's algorithm so a short request frame goes out at once instead of
			// waiting to be merged with later data.
			m_socket.setTcpNoDelay(true);

			m_out = new BufferedOutputStream(m_socket.getOutputStream());
			m_in = new BufferedInputStream(m_socket.getInputStream());

		} catch (IOException ioe) {
			m_status = ERROR_CONN;
			return -1;
		}

		m_status = ERROR_OK;
		return 0;
	}


	/**
	 * Close tcp connection.
	 * 
	 * @return status 0 if no error, -1 in case of error
	 */
	public int close() {

		try {
			// Ask to close connection.
			m_socket.close();

		} catch (Exception e) {
			// The finally block still clears the socket and streams, so even a failed close leaves
			// the object closed.
			return -1;
		}
		finally {
			m_socket = null;
			m_in = null;
			m_out = null;
		}

		return 0;
	}


	/**
	 * Function to send a transaction to server
	 * 
	 * @param message transaction to send
	 * @return status 0 if no error, -1 in case of error
	 */
	public int send(ModbusMessage message) {

		// Do nothing if out stream is not valid
		if (m_out == null)
			return -1;

		// Set header vector
		m_sendHeader[0] = (byte)((message.m_transID >> 8) & 0xFF);  	// ID MSB
		m_sendHeader[1] = (byte)(message.m_transID & 0xFF);				// ID LSB
		m_sendHeader[2] = 0;											// ProtID MSB
		m_sendHeader[3] = 0;											// ProtID LSB
		// The length high byte is always 0, so one frame carries at most 255 bytes after the
		// header (DATA_MAX).
		m_sendHeader[4] = 0;											// Length MSB
		m_sendHeader[5] = (byte)(message.m_length & 0xFF);				// Length LSB

		try {
			// Send header
			m_socket.setSoTimeout(m_writeTimeout);
			m_out.write(m_sendHeader,0,HEADER_LENGTH);
			// Send data
			m_out.write(message.m_buffer, 0, message.m_length);
			m_out.flush();

		} catch (IOException ioe) {
			// Close socket
			close();
			return -1;
		}

		return 0;
	}


	/**
	 * Function to receive a modbus message from remote equipment
	 * 
	 *@param message transaction to fill
	 *
	 *@return status 0 if no error, -1 in case of error
	 */
	public int receive(ModbusMessage message) {
		int  temp;
		int  length;
		boolean validData = true;

		// Do nothing if in stream is not valid
		if (m_in == null)
			return -1;

		// Receive header
		if (!recvLow(HEADER_LENGTH, m_recvHeader))
			return -1;

		// Extract transaction ID
		message.m_transID = ((m_recvHeader[0] & 0xFF) << 8) + (m_recvHeader[1] & 0xFF);

		// Verify Protocol ID
		temp = (m_recvHeader[2] << 8) + m_recvHeader[3];
		if( temp != MODBUS_PROTID )
			validData = false;

		// Verify Length MSB
		if( m_recvHeader[4] != 0 )
			validData = false;

		// Check data validity
		if( m_recvHeader[5] == 0 || m_recvHeader[5] == 1 )
			validData = false;

		// If error in data validity
		if( validData == false ) {
			// Close tcp socket
			close();
			// The rest of a rejected frame is left unread, so the stream cannot be trusted to
			// start at a header again and the connection is closed.
			return -1;
		}

		// Set size for receiption
		length = m_recvHeader[5] & 0xFF;

		// Receive data
		if (!recvLow(length, message.m_buffer))
			return -1;

		// The length is set only after the whole payload has arrived, but m_transID was already
		// overwritten from the header.
		message.m_length = length;

		return 0;
	}


	/**
	 * Function to receive a fixed number of bytes from host
	 */
	private boolean recvLow(int length, byte[] buffer) {

		int curLength = 0;
		int rc = 0;

		// read() may return fewer bytes than asked for, so keep reading until exactly length bytes
		// are in the buffer.
		while (curLength < length) {
			try {
				// The timeout applies to each read, so a frame that arrives in pieces can take
				// several times m_readTimeout in total.
				m_socket.setSoTimeout(m_readTimeout);
				rc = m_in.read(buffer, curLength, length - curLength);

			} catch (IOException ioe) {
				// Close tcp socket
				close();
				return false;
			}

			// Check if receive is not broken (by socket.close)
			if (rc == -1)
				return false;

			curLength += rc;
		}
		
		return true;
	}

}
