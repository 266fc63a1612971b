package com.belsaria.modbus.poller;

/**
 *
 * Container for result of the polling.
 *
 */
public class ModbusPollerEvent {

	// ID of poller that sent this event
	private int m_userId;
	// Id of unit used bu modbus poller
	private int m_unitId;
	// Type of request (READ_REGISTERS, ...)
	private String m_type;
	// Array of data read by poller
	private long m_data[];
	// Length of data read
	private int m_dataLength;
	// Reference of the reading service (for value))
	private int m_ref;
	// Length of data expected for the reading service
	private int m_length;
	// Response for direct chat
	private byte[] m_response;

	/**
	 * Get the ID of the poller that has received event.
	 * @return
	 */
	public int getUserId() {
		return (m_userId);
	}


	/**
	 * set the ID of the poller that has received event.
	 * @param userId
	 */
	public void setUserId(int userId) {
		m_userId = userId;
	}


	/**
	 * Get the unit id associated with  the poller
	 * @return
	 */
	public int getUnitId() {
		return (m_unitId);
	}


	/**
	 * Set the unitId
	 * @param unitId
	 */
	public void setUnitId(int unitId) {
		m_unitId = unitId;
	}


	/**
	 * Get type of request (register, ...) sent by poller
	 * @return
	 */
	public String getType() {
		return (m_type);
	}


	/**
	 * Set type of request (register, ...) sent by poller
	 * @param type
	 */
	public void setType(String type) {
		m_type = type;
	}


	/**
	 * Get data read by polller
	 * @return
	 */
	public long[] getData() {
		return (m_data);
	}


	/**
	 * Set data content
	 * @param data data
	 */
	public void setData(long[] data) {
		// Only the reference is stored, so later writes to the array show through this event.
		m_data = data;
	}


	/**
	 * Get length of data read
	 *
	 * @return
	 */
	public int getDataLength() {
		return (m_dataLength);
	}


	/**
	 * Set the length of data read
	 * @param length
	 */
	public void setDataLength(int length) {
		m_dataLength = length;
	}


	/**
	 * Get the length of data expected from service
	 *
	 * @return
	 */
	public int getLength() {
		return (m_length);
	}


	/**
	 * Set the length of data expected from service
	 * @param length
	 */
	public void setLength(int length) {
		// For direct requests the poller sets this to the received length, and sets the ref to 0.
		m_length = length;
	}


	/**
	 * Get the data reference for the service
	 * @return
	 */
	public int getRef() {
		return (m_ref);
	}


	/**
	 * Set the data reference for the service
	 * @param ref
	 */
	public void setRef(int ref) {
		m_ref = ref;
	}


	/**
	 * Get the response for a direct chat request
	 *
	 * @return
	 */
	public byte[] getResponse() {
		return (m_response);
	}


	/**
	 * Set the response for a direct chat request
	 * @param response
	 */
	public void setResponse(byte[] response) {
		// The buffer is stored by reference. The poller reuses the same one for every direct
		// request.
		m_response = response;
	}


	/**
	 * Reset the modbusPoller event
	 */
	public void reset() {
		// Only the data is cleared. Type, ref, length, response and ids keep their last values, so
		// after an error listeners see null data with length 0.
		m_data     = null;
		m_dataLength = 0;
	}
}
