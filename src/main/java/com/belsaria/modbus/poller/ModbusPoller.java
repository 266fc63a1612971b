package com.belsaria.modbus.poller;

import com.belsaria.modbus.ModbusConst;
import com.belsaria.modbus.ModbusMaster;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;

/**
 *
 * Poller that sends a query through a ModbusMaster at each timer event.
 *
 */
public class ModbusPoller implements IPollerTimerListener {

	// Version of ModbusPoller
	private static final String m_Version = "ModbusPoller V0.1";

	// Error Message
	private final String STR_TYPE_NOT_SUPPORTED = "Type not supported: ";

	// Event type
	public static final String EVENT_VALUE = "VALUE";
	public static final String EVENT_COM_ERROR = "COM_ERROR";
	public static final String EVENT_NO_TCP_CNX = "NO_TCP_CNX";

	// Type of service
	public static final String STR_READ_REGISTERS		= "READ_REGISTERS";
	public static final String STR_READ_INT32			= "READ_INT32";
	public static final String STR_READ_INT32_SWAP		= "READ_INT32_SWAP";
	public static final String STR_READ_INPUT_REGISTERS	= "READ_INPUT_REGISTERS";
	public static final String STR_READ_COILS			= "READ_COILS";
	public static final String STR_READ_DISCRETE_INPUTS = "READ_DISCRETE_INPUTS";
	public static final String STR_IDENTIFICATION		= "IDENTIFICATION";
	public static final String STR_DIRECT_REQUEST		= "DIRECT_REQUEST";

	// int value for type, more easy to implement
	protected static final int TYPE_READ_REGISTERS			= 1;
	protected static final int TYPE_READ_INPUT_REGISTERS	= 2;
	protected static final int TYPE_READ_COILS				= 3;
	protected static final int TYPE_READ_DISCRETE_INPUTS	= 4;
	protected static final int TYPE_READ_IDENTIFICATION		= 5;
	protected static final int TYPE_READ_DIRECT_REQUEST		= 6;
	protected static final int TYPE_READ_INT32				= 7;
	protected static final int TYPE_READ_INT32_SWAP			= 8;

	// ModbusMaster to send request
	protected ModbusMaster		 m_modbusMaster;

	protected PollerTimer      	 m_timer;

	// If poller is suspended
	private boolean m_suspended;

	// Listen event from modbus poller
	private PropertyChangeSupport m_changeEvent;

	// UnitId to use with ModbusMaster for communication
	protected int m_unitId;
	// User id of poller
	protected int m_userId;

	// String type of poller for request
	private String m_strType;
	// int type for implementation
	private int m_type;
	// Reference for Modbus service
	protected int m_ref;
	// Length of data
	protected int m_length;
	// Data read
	protected long m_data[];
	// Event containing value
	protected ModbusPollerEvent m_modbusEvent;

	// Data for direct request
	protected byte[] m_request;
	protected byte[] m_response;


	/**
	 * The default poller uses user id 0 and unit id 0.
	 */
	public ModbusPoller() {
		this(0);
	}


  public ModbusPoller(int userId) {
	this(userId, 0);
  }


  public ModbusPoller(int userId, int unitId) throws IllegalArgumentException {

		// The unit id must fit in an unsigned byte (0 to UINT8_MAX). Anything else is rejected
		// before any field is set.
		if (unitId > ModbusConst.UINT8_MAX) {
			throw new IllegalArgumentException("dest ID is out of range of 8 bit UINT");
		}
		else if (unitId < 0) {
			throw new IllegalArgumentException("dest ID is out of range of 8 bit UINT");
		}

		m_unitId = unitId;
		m_userId = userId;

		m_changeEvent = new PropertyChangeSupport(this);
		// One event object is reused for every notification, so a listener that keeps it sees it
		// change on the next poll.
		m_modbusEvent = new ModbusPollerEvent();
		m_modbusEvent.setUserId(userId);
		m_modbusEvent.setUnitId(unitId);

		// Set the poller to be disabled
		m_suspended = true;
	}


	/**
	 * Get the version of modbus poller
	 * @return
	 */
	public static String getVersion() {
		return (m_Version);
	}


	/**
	 * Get the unit id associated with poller
	 * @return the dest id
	 */
	public int getUnitId() {
		return m_unitId;
	}


	/**
	 * Get user id associated with poller
	 *
	 * @return user id
	 */
	public int getUserId() {
		return m_userId;
	}


	/**
	 * Set the modbus master used by poller for sending request.
	 * @param master
	 */
	public void setModbusMaster(ModbusMaster master) {
		m_modbusMaster = master;
	}


	/**
	 * Get the modbusMaster used by poller for sending request.
	 * @return
	 */
	public ModbusMaster getModbusMaster() {
		return (m_modbusMaster);
	}


	/**
	 * Initialize poller for sending direct request
	 * @param type type of request
	 * @param msg message to send
	 * @param length length of message to send
	 */
  public void init(String type, byte[] msg, int length) {

		// This path does not set the type string, ref or length on the event, and it leaves m_data
		// unallocated.
		if(type.equals(STR_DIRECT_REQUEST)) {
			m_type     = TYPE_READ_DIRECT_REQUEST;
			m_request  = msg;
			m_response = new byte[ModbusConst.MAX_MESSAGE_LENGTH];
			// For a direct request m_length is the length of the request message, not a count of
			// registers.
			m_length   = length;
		}
		else {
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Initialize poller
	 * @param type type of request
	 * @param ref reference for the request
	 * @param length length of data to send
	 */
  public void init(String type, int ref, int length) {

		// Verify service requested
		if (type.equals(STR_READ_REGISTERS)) {
			m_type = TYPE_READ_REGISTERS;
		}
		else if (type.equals(STR_READ_INT32)) {
			m_type = TYPE_READ_INT32;
		}
		else if (type.equals(STR_READ_INT32_SWAP)) {
			m_type = TYPE_READ_INT32_SWAP;
		}
		else if (type.equals(STR_READ_INPUT_REGISTERS)) {
			m_type = TYPE_READ_INPUT_REGISTERS;
		}
		else if (type.equals(STR_READ_COILS)) {
			m_type = TYPE_READ_COILS;
		}
		else if (type.equals(STR_READ_DISCRETE_INPUTS)) {
			m_type = TYPE_READ_DISCRETE_INPUTS;
		}
		else {
			// An unknown type throws before anything is stored, so an earlier configuration stays
			// in effect.
			throw new IllegalArgumentException(STR_TYPE_NOT_SUPPORTED + type);
		}

		m_strType = type;
		m_ref	   = ref;
		m_length   = length;
		// The array is always 256 entries, whatever the length. A new array on each init means
		// events already sent keep the old one.
		m_data     = new long[256];

		m_modbusEvent.setType(type);
		m_modbusEvent.setRef(ref);
		m_modbusEvent.setLength(length);
	}


	/**
	 * Start listening the timer
	 * @param timer
	 */
	synchronized public void start(PollerTimer timer) {

		// Stop listening timer
		stop();

		// Recup new timer
		m_timer = timer;
		// Listen
		m_timer.addListener(this);

		// A new poller starts suspended, so it polls only after start() or resume().
		m_suspended = false;
	}


	/**
	 * Stop listening the timer
	 */
	synchronized public void stop() {

		// stop() detaches from the timer but leaves the suspended flag as it is.
		if (m_timer != null) {
			m_timer.removeListener(this);
			m_timer = null;
		}
	}


	/**
	 * Suspend poller
	 */
	public void suspend() {
		// The timer keeps calling this poller, but timerExpired returns at once while the flag is
		// set.
		m_suspended = true;
	}


	/**
	 * Re-start poller
	 */
	public void resume() {
		m_suspended = false;
	}


	/**
	 * Add a listener for modbus event
	 * @param listener
	 */
	synchronized public void addListener(PropertyChangeListener listener) {
			m_changeEvent.addPropertyChangeListener(listener);
	}


	/**
	 * Remove listener
	 * @param listener
	 */
	synchronized public void removeListener(PropertyChangeListener listener) {
		m_changeEvent.removePropertyChangeListener(listener);
	}


	/**
	 * Send event to listeners.
	 * @param eventName
	 * @param oldValue
	 * @param newValue
	 */
	protected void firePropertyChange(String eventName, Object oldValue, Object newValue) {
		// Callers pass null as the old value. The same event object is sent each time, and
		// PropertyChangeSupport does not fire when old and new values are equal and non-null.
		m_changeEvent.firePropertyChange(eventName,oldValue,newValue);
	}


	/**
	 * Convert poller type
	 * @param pollerType
	 * @return
	 */
	public static String getPollerType(String pollerType) {

		// Returns null for a null or unknown name. Matching ignores case, e.g. "Coil" gives
		// READ_COILS.
		String result = null;

		if (pollerType == null)
			return (null);

		if (pollerType.equalsIgnoreCase("register"))
			result = STR_READ_REGISTERS;
		else if (pollerType.equalsIgnoreCase("int32"))
			result = STR_READ_INT32;
		else if (pollerType.equalsIgnoreCase("int32swap"))
			result = STR_READ_INT32_SWAP;
		else if (pollerType.equalsIgnoreCase("input register"))
			result = STR_READ_INPUT_REGISTERS;
		else if (pollerType.equalsIgnoreCase("coil"))
			result = STR_READ_COILS;
		else if (pollerType.equalsIgnoreCase("discrete input"))
			result = STR_READ_DISCRETE_INPUTS;

		return (result);
	}


	/**
	 * Method called by PollerTimer when we have to send a new request to the remote equipment.
	 */
	public void timerExpired(EventObject evt) {
		// Local var
		int rc;
		boolean swap;

		// If suspended, do nothing
		if (m_suspended)
			return;

		// Have we a modbusMaster correctly initialized ???
		if (m_modbusMaster == null) {
			// Reset data
			m_modbusEvent.reset();
			// No !!! launch an event
			firePropertyChange(EVENT_NO_TCP_CNX, null, m_modbusEvent);
			return;
		}

		// Now, we have ModbusMaster, we make our request to other equipment
		try {
			// Locking on the master means requests from pollers that share one master never
			// overlap.
			synchronized (m_modbusMaster) {
				switch (m_type) {
				case TYPE_READ_REGISTERS:
					rc = m_modbusMaster.readRegisters(m_unitId, m_ref, m_length, m_data);
					break;
				case TYPE_READ_INT32:
				case TYPE_READ_INT32_SWAP:
					swap = (m_type == TYPE_READ_INT32_SWAP);
					rc = m_modbusMaster.readRegisters32(m_unitId, m_ref, m_length, m_data, swap);
					break;
				case TYPE_READ_INPUT_REGISTERS:
					rc = m_modbusMaster.readInputRegisters(m_unitId, m_ref, m_length, m_data);
					break;
				case TYPE_READ_COILS:
					rc = m_modbusMaster.readCoils(m_unitId, m_ref, m_length, m_data);
					break;
				case TYPE_READ_DISCRETE_INPUTS:
					rc = m_modbusMaster.readDiscreteInput(m_unitId, m_ref, m_length, m_data);
					break;
				case TYPE_READ_DIRECT_REQUEST:
					rc = m_modbusMaster.directRequest(m_unitId, m_length, m_request, m_response);
					break;
				default:
					// Reached when init() was never called (m_type is 0), and handled like a
					// communication error.
					rc = ModbusConst.MODBUS_ERROR;
					break;
				}
			}

			// If no error from ModbusMaster, send data to listener.
			if (rc != ModbusConst.MODBUS_ERROR) {
				// For a direct request rc is the received length, so ref is set to 0 and both
				// lengths are set to rc.
				if (m_type == TYPE_READ_DIRECT_REQUEST) {
					// Set the receive buffer
					m_modbusEvent.setResponse(m_response);
					// Data length is the received length
					m_modbusEvent.setDataLength(rc);
					// Set the ref at 0 and the length to the received length
					m_modbusEvent.setRef(0);
					m_modbusEvent.setLength(rc);
				}
				else {
					// The event holds this same array, not a copy, so the next poll overwrites
					// values a listener still holds.
					m_modbusEvent.setData(m_data);
					m_modbusEvent.setDataLength(rc);
				}

				// Set value
				firePropertyChange(EVENT_VALUE, null, m_modbusEvent);
			}
			else { // Com error
				// Reset data
				m_modbusEvent.reset();
				firePropertyChange(EVENT_COM_ERROR, null, m_modbusEvent);
			}
		} catch (Exception e) {
			// Reset data
			m_modbusEvent.reset();
			// Any exception, from the master or from a listener, is reported as NO_TCP_CNX and not
			// passed on to the timer.
			firePropertyChange(EVENT_NO_TCP_CNX, null, m_modbusEvent);
		}
	}
}
