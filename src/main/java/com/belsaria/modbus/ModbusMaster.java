package com.belsaria.modbus;

/**
 * Builds request frames with the unit id first, then the function code and big-endian 16-bit
 * fields, and checks the reply. One request and one response buffer are reused by every call,
 * which is why the public methods are synchronized. Every call needs a transport set.
 */
public class ModbusMaster {

	/**	Modbus message request.			*/
	private ModbusMessage m_Request;
	/**	Modbus message response.			*/
	private ModbusMessage m_Response;
	/** Modbus message parser.				*/
	private IModbusTransport m_Transport;

	/**
	 * Transport getter
	 *
	 * @return IModbusTransport : used transport protocol
	 */
	public synchronized IModbusTransport getTransport()
	{
		return m_Transport;
	}

	/**
	 * Transport setter
	 *
	 * @param ptransport : transport protocol to use
	 */
	public synchronized void setTransport(IModbusTransport ptransport)
	{
		m_Transport = ptransport;
	}

	/**	Modbus master constructor without transport.
	*/
	public ModbusMaster()
	{
		this(null);
	}

	/**	Modbus master constructor.
	*
	* @param ptransport transport protocol to use
	*/
	public ModbusMaster(IModbusTransport ptransport)
	{
		// A null transport is accepted here; setTransport must be called before any request.
		m_Transport = ptransport;

		/* Initialize Modbus message */
		m_Request = new ModbusMessage();
		m_Response = new ModbusMessage();
	}

	/** Write register request.
	 *
	 * @param unitID
	 * @param reference (multiple)
	 * @param leng (multiple)
	 * @param data (multiple)
	 * @return 0 on success or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int writeRegisters(int unitID, int reference, int leng, long data[]) throws IllegalArgumentException {

		return writeRegisters(unitID, reference, leng, data, /* int32 mode */false ,/* not swapped */false);
	}

	/** Write int32 request.
	 *
	 * @param unitID
	 * @param reference (multiple)
	 * @param leng (multiple)
	 * @param data (multiple)
	 * @param is_swap
	 * @return 0 on success or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int writeInt32(int unitID, int reference, int leng, long data[],
			boolean is_swap) throws IllegalArgumentException {

		return writeRegisters(unitID, reference, leng, data, /* int32 mode */ true, is_swap);
	}

		/** Write register request.
		 * Be carreful, return code will be < 0 for any critical error.
		 *
		 * @param unitID
		 * @param reference (multiple)
		 * @param leng (multiple)
		 * @param data (multiple)
		 * @param is_int32 : considers long64 like int32
		 * @param is_swap : swap word order
		 * @return 0 on success or < 0 for error
		 * @exception IllegalArgumentException */
    private int writeRegisters(int unitID, int reference, int leng, long data[],
    		boolean is_int32, boolean is_swap)
		throws IllegalArgumentException	{

		int i, x;
		// Count of 16-bit registers on the wire: in int32 mode each value takes two. Example: leng
		// 10 gives 20 registers and 40 data bytes.
		int _leng = (is_int32) ? leng * 2: leng;

		checkUnitId(unitID);

		/* Verify data integrity */
		if(reference > ModbusConst.ADDRESS_MAX)  {
			throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
		}

		if(reference < 0)  {
			throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
		}

		// The limit applies to registers, so int32 mode allows at most 61 values.
		if(_leng > ModbusConst.REGISTER_MAX_WRITE)  {
			throw new IllegalArgumentException("Length is out of range of 16 bit UINT");
		}

		if(_leng < 1) {
			throw new IllegalArgumentException("Length is out of range of 16 bit UINT or is zero");
		}

		/* Ready for specific modbus messages */
		m_Request.m_buffer[0] = (byte)(unitID >> 0 & 0xFF);
		m_Request.m_buffer[1] = ModbusConst.WRITE_MULTIPLE_REGISTERS;
		m_Request.m_buffer[2] = (byte)(reference >> 8 & 0xFF);      /* reference hight */
		m_Request.m_buffer[3] = (byte)(reference >> 0 & 0xFF);      /* reference low */
		m_Request.m_buffer[4] = (byte)(_leng >> 8 & 0xFF);   		/* length hight */
		m_Request.m_buffer[5] = (byte)(_leng >> 0 & 0xFF);   		/* length low */
		// Byte count is 2 * _leng, at most 246, so one byte holds it.
		m_Request.m_buffer[6] = (byte)((2 * _leng) >> 0 & 0xFF);  	/* number of written data low */

		// Only the low 16 bits of each long are sent, high byte first.
		if(!is_int32) {
			for(i = 0, x = 7; i < (leng); i++, x += 2) {
				m_Request.m_buffer[x + 0] = (byte) (data[i] >> 8 & 0xFF);
				m_Request.m_buffer[x + 1] = (byte) (data[i] >> 0 & 0xFF);
			}
		} else {
			for(i = 0, x = 7; i < (leng); i++, x += 4) {
				int x0, x1, x2, x3;
				// Swap puts the low word first. Example: 0x12345678 is sent as 12 34 56 78, or
				// swapped as 56 78 12 34.
				if(is_swap) {
					x0 = x + 2;
					x1 = x + 3;
					x2 = x + 0;
					x3 = x + 1;
				} else {
					x0 = x + 0;
					x1 = x + 1;
					x2 = x + 2;
					x3 = x + 3;
				}

				m_Request.m_buffer[x0] = (byte)((data[i] >> 24) & 0xFF);
				m_Request.m_buffer[x1] = (byte)((data[i] >> 16) & 0xFF);
				m_Request.m_buffer[x2] = (byte)((data[i] >> 8)  & 0xFF);
				m_Request.m_buffer[x3] = (byte)((data[i] >> 0)  & 0xFF);
			}
		}
		// At most 7 + 246 = 253 bytes, within the 256-byte message buffer.
		m_Request.m_length = 7 + 2 * _leng; /* Send query */

		/* Send Write request */
		int recep_status = m_Transport.send(m_Request);
		if(recep_status != IModbusTransport.ERROR_OK) {
			return checkTransportError(recep_status);
		}

		recep_status = m_Transport.receive(m_Response);
		if(recep_status != IModbusTransport.ERROR_OK) {
			return checkTransportError(recep_status);
		}

		/* Response frame processing */
		if(m_Response.m_length < 3) {
			return ModbusConst.MODBUS_ERROR;
		}

		if(m_Response.m_buffer[0] != (byte)(unitID >> 0 & 0xFF)) {
			return ModbusConst.MODBUS_ERROR;
		}

		if(m_Response.m_buffer[1] == 0 ) /* Error frame */ {
			return ModbusConst.MODBUS_ERROR;
		}

		if(m_Response.m_buffer[1] != ModbusConst.WRITE_MULTIPLE_REGISTERS) {
			return ModbusConst.MODBUS_ERROR;
		}

		// A write reply echoes the request header: unit id, function, two address bytes and two
		// count bytes, six in all.
		if(m_Response.m_length != 6) /* Query frame */				{
			return ModbusConst.MODBUS_ERROR;
		}

		/* Verification with the query */
		if(reference != ((((m_Response.m_buffer[2] & 0xFF) << 8) + ((m_Response.m_buffer[3] & 0xFF) << 0)) & 0xFFFF)) {
			return ModbusConst.MODBUS_ERROR;
		}

		// Compared with the register count, so in int32 mode the device must echo twice the value
		// count.
		if(_leng != ((((m_Response.m_buffer[4] & 0xFF) << 8) + ((m_Response.m_buffer[5] & 0xFF) << 0)) & 0xFFFF)) {
			return ModbusConst.MODBUS_ERROR;
		}

		return ModbusConst.MODBUS_SUCCESS;
	}

	/** Read of 16 bits variables request.
	 *
	 * @param unitID
	 * @param reference
	 * @param length
	 * @param ret (multiple)
	 * @return Number of read data or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int readRegisters(int unitID, int reference, int length, long ret[])
		throws IllegalArgumentException	{

		return readWords(ModbusConst.READ_MULTIPLE_REGISTERS, unitID, reference, length, ret);
	}

	/** Read of Int32 variables request.
	 *
	 * @param unitID
	 * @param reference
	 * @param leng
	 * @param data (multiple)
	 * @param is_swap
	 * @return Number of read data or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int readRegisters32(int unitID, int reference, int leng, long data[], boolean is_swap)
		throws IllegalArgumentException	{

		// Reads two registers per value into data, so data needs room for 2 * leng entries, and
		// leng can be at most 62.
		int recep_status = readWords(ModbusConst.READ_MULTIPLE_REGISTERS,
				unitID, reference, leng * 2, data);

		if(recep_status >= 0) {
			int i, x;
			/* Merge each pair of 16 bit words into one 32 bit value */
			for(i = 0, x = 0; i < leng; i++, x += 2) {
				int x0, x1;
				// Swap means the first word is the low half. Example: words 0x1234, 0x5678 give
				// 0x12345678, or 0x56781234 when swapped.
				if(is_swap) {
					x0 = x + 0; x1 = x + 1;
				} else {
					x0 = x + 1; x1 = x + 0;
				}

				// Merged in place: entry i is built from entries 2i and 2i+1, never behind i, so
				// words not yet merged are never overwritten. Masking as long keeps the result
				// unsigned, 0 to 0xFFFFFFFF.
				data[i] = (data[x1] & 0xFFFF) << 16 |
					(data[x0] & 0xFFFF);
			}
			// Returns the number of 32-bit values, not registers.
			return leng;
		} else
			return recep_status;
	}

	/** Read  coils request (0x01).
	 *
	 * @param unitID
	 * @param reference
	 * @param length
	 * @param ret
	 * @return Number of read data or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int readCoils(int unitID, int reference, int length, long ret[])
		throws IllegalArgumentException {

		return readBits(ModbusConst.READ_COILS, unitID, reference, length, ret);
	}

	/** Read discrete inputs.
	 *
	 * @param reference
	 * @param length
	 * @param ret
	 * @return Number of read data or ModbusConst.MODBUS_ERROR for error
	 * @exception IllegalArgumentException */
	public synchronized int readDiscreteInput(int unitID, int reference, int length, long ret[])
		throws IllegalArgumentException {

		return readBits(ModbusConst.READ_DISCRETE_INPUTS, unitID, reference, length, ret);
	}

	/** Read input registers, words request (0x04).
	 *
	 * @param unitID
	 * @param reference
	 * @param length
	 * @param ret
	 * @return Number of read data or < 0 for error
	 * @exception IllegalArgumentException */
	public synchronized int readInputRegisters(int unitID, int reference, int length, long ret[])
		throws IllegalArgumentException {

		return readWords(ModbusConst.READ_INPUT_REGISTERS, unitID, reference, length, ret);
	}


	/** Write coils request (Function 0x0F).
	 *
	 *
	 * @param reference
	 * @param length
	 * @param ret
	 * @return MODBUS_SUCCESS on success, MODBUS_ERROR for error
	 * @exception IllegalArgumentException */
	public synchronized int writeCoils(int unitID, int reference, int length, long ret[])
	throws IllegalArgumentException {

		int i, x;
		// Bytes needed to hold one bit per coil, rounded up. Example: 10 coils need 2 bytes.
		int octet_number = (length / 8) + ((length % 8 == 0) ? 0 : 1);

		/* Verify data integrity */
		checkUnitId(unitID);

		if(reference > ModbusConst.ADDRESS_MAX) {
			throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
		}

		if(reference < 0)  {
			throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
		}

		// 1968 coils is the most that fits in one write frame.
		if(length > ModbusConst.COILS_MAX_WRITE)  {
			throw new IllegalArgumentException("Length is out of range of 16 bit UINT");
		}

		if(length < 1)  {
			throw new IllegalArgumentException("Length is out of range of 16 bit UINT or is zero");
		}

		/* Ready for specific modbus messages */
		m_Request.m_buffer[0] = (byte)(unitID           >> 0  & 0xFF);
		m_Request.m_buffer[1] = ModbusConst.WRITE_COILS;
		m_Request.m_buffer[2] = (byte)(reference  >> 8  & 0xFF);     /* reference hight */
		m_Request.m_buffer[3] = (byte)(reference  >> 0  & 0xFF);     /* reference low */
		m_Request.m_buffer[4] = (byte)(length     >> 8  & 0xFF);     /* length hight */
		m_Request.m_buffer[5] = (byte)(length     >> 0  & 0xFF);     /* length low */
		m_Request.m_buffer[6] = (byte)(octet_number);               /* number of written data low */

		// Copy data to buffer
		for(i = 0, x = 7; i < length;) {
			int step;
			m_Request.m_buffer[x] = 0;
			for(step = 0; step < 8 && i < length; step++, i++)	{

				// Coil i goes to bit i % 8, lowest bit first; any nonzero value means on. Unused
				// high bits of the last byte stay zero.
				m_Request.m_buffer[x] |= ((ret[i] == 0) ? 0 : 1) << step;
			}
			x++;
		}

		m_Request.m_length = 7 + octet_number; /* Send query */

		/* Send Write request */
		if( m_Transport.send(m_Request) != 0)
	    	return ModbusConst.MODBUS_ERROR;

    	// Send and receive failures here do not go through checkTransportError, so the transport
    	// stays set even after ERROR_CONN.
    	if( m_Transport.receive(m_Response) != 0)
			return ModbusConst.MODBUS_ERROR;

    	/* Response frame processing */
    	if(m_Response.m_length < 3)
    		return ModbusConst.MODBUS_ERROR;
    	if(m_Response.m_buffer[0] != (byte)(unitID >> 0 & 0xFF))
    		return ModbusConst.MODBUS_ERROR;
    	if(m_Response.m_buffer[1] == 0 )
    		return ModbusConst.MODBUS_ERROR; /* Error frame */
    	if(m_Response.m_buffer[1] != ModbusConst.WRITE_COILS)
    		return ModbusConst.MODBUS_ERROR;
    	if(m_Response.m_length != 6) /* Query frame */
    		return ModbusConst.MODBUS_ERROR;
    	if(reference != ((((m_Response.m_buffer[2] & 0xFF) << 8) + ((m_Response.m_buffer[3] & 0xFF) << 0)) & 0xFFFF))
    		return ModbusConst.MODBUS_ERROR;

    	// The device must echo the coil count, not the byte count.
    	if(length    != ((((m_Response.m_buffer[4] & 0xFF) << 8) + ((m_Response.m_buffer[5] & 0xFF) << 0)) & 0xFFFF))
    		return ModbusConst.MODBUS_ERROR;

    	return ModbusConst.MODBUS_SUCCESS;
	}

	/**
	 * If transport communication problem, close port
	 * Before return code
	 * @param pcode transport status
	 * @return MODBUS_ERROR
	 */
	private int checkTransportError(int pcode)
	{
		// Only a connection error drops the transport; a timeout keeps it for the next call.
		if(pcode == IModbusTransport.ERROR_CONN)
		{
			/**
			 * close the current transport protocol (and associated port)
			 */
			m_Transport.close();
			// Until setTransport is called again, any request dereferences null and throws
			// NullPointerException.
			m_Transport = null;
		}
		return ModbusConst.MODBUS_ERROR;
	}

	private void checkUnitId(int puid) throws IllegalArgumentException
	{
		// Unit id must fit in one unsigned byte, 0 to 255.
		if((puid > ModbusConst.UINT8_MAX) || (puid < 0)) {
			/*! Device identifier Error. */
			throw new  IllegalArgumentException("Unit ID out of range");
		}
	}

	private void checkRegistersRange(int preference, int pleng) throws IllegalArgumentException
	{
		/* Verify the integrity of the data */

	    if(preference > ModbusConst.ADDRESS_MAX)   {
			/*! Reference number beyond 16 bits. */
			throw new  IllegalArgumentException("Reference number is out of range of 16 bit UINT");
	    }
	    if(preference < 0)   {
			/*! Reference number beyond 16 bits. */
			throw new  IllegalArgumentException("Reference number is out of range of 16 bit UINT");
	    }
	    // 125 registers is the most one read reply can carry.
	    if(pleng > ModbusConst.REGISTER_MAX_READ) {
			/*! Number of variables read beyond 125 (Modbus max) */
			throw new  IllegalArgumentException("Length > maximum");
	    }
	    if(pleng < 1) {
			throw new  IllegalArgumentException("Length < 1");
	    }
	}

	private void checkCoilsRange(int preference, int pleng) throws IllegalArgumentException
	{
	}

	/** Modbus direct request, the answer is sent back unchanged.
	 *
	 * @param unitID
	 * @param length (multiple)
	 * @param data (multiple)
	 * @param ret (multiple)
	 * @return Number of read data
	 * @exception IllegalArgumentException */
    public synchronized int directRequest(int unitID, int length, byte data[], byte ret[])
    	throws IllegalArgumentException {

		/* Verify the integrity of the data */

		if(unitID > ModbusConst.UINT8_MAX) {
			/*! Device identifier Error. */
			throw new  IllegalArgumentException("Unit ID is out of range of 8 bit UINT");
		}
		if(unitID < 0) {
			/*! Device identifier Error. */
			throw new  IllegalArgumentException("Unit ID is out of range of 8 bit UINT");
		}
	    if(length > ModbusConst.UINT16_MAX) {
			/*! Data length beyond 16 bits. */
			throw new  IllegalArgumentException("Length is out of range of 16 bit UINT");
		}
	    if(length < 1) {
	    	throw new  IllegalArgumentException("Length is out of range of 16 bit UINT or is zero");
		}

		/* Initialize modbus message, add unitID in front */
    	m_Request.m_length = length + 1;
    	// The caller's data starts with the function code; the unit id is added in front.
    	m_Request.m_buffer[0] = (byte)unitID;
    	int x;
		for(x = 0; x < length; x++) {
			m_Request.m_buffer[x + 1] = data[x];
		}

		// Send request
		int recep_status = m_Transport.send(m_Request);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}

		recep_status = m_Transport.receive(m_Response);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}

		/* Response frame processing */
    	if(m_Response.m_buffer[0] != (byte)(unitID >> 0 & 0xFF))
    		/* Response from another unit */
    		return ModbusConst.MODBUS_ERROR;

    	// Drops the unit id, so the count and the bytes copied to ret start at the function code.
    	// ret must hold that many bytes.
    	m_Response.m_length--;

    	for(x = 0; x < m_Response.m_length; x++) {
			ret[x] = m_Response.m_buffer[x + 1];
		}

		// Returns the reply length without the unit id, not MODBUS_SUCCESS.
		return m_Response.m_length;
    }


    /** Private boolean request reading engine.
     *
     * @param funcode
     * @param unitID
     * @param reference (multiple)
     * @param length (multiple)
     * @param ret (multiple)
     * @return Number of read data
     * @exception IllegalArgumentException */
     private int readBits(int funcode, int unitID, int reference, int length, long ret[])
    	throws IllegalArgumentException {

    	 int i, x, boolean_byte;

		/* Verify the integrity of the data */


		checkUnitId(unitID);

		// 2000 coils is the most one read reply can carry.
		if(length > ModbusConst.COILS_MAX_READ) {
			/*! Number of variables read beyond 2000 (Modbus max) */
			throw new  IllegalArgumentException("Invalid length: > max coils");
	    }
		if(length < 1) {
			throw new  IllegalArgumentException("Invalid length: <= 0");
	    }

		/* Initialize modbus message */
    	m_Request.m_buffer[0] = (byte)(unitID              >> 0 & 0xFF);
    	m_Request.m_buffer[1] = (byte)funcode;
    	m_Request.m_buffer[2] = (byte)(reference  >> 8 & 0xFF);
    	m_Request.m_buffer[3] = (byte)(reference  >> 0 & 0xFF);
    	m_Request.m_buffer[4] = (byte)(length     >> 8 & 0xFF);  /* length Hight */
    	m_Request.m_buffer[5] = (byte)(length     >> 0 & 0xFF);  /* length low */
		m_Request.m_length = 6;

		// Send request
		int recep_status = m_Transport.send(m_Request);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}

		recep_status = m_Transport.receive(m_Response);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}

		if(m_Response.m_length < 3)
			/*! Response too short, length < 3 */
			return ModbusConst.MODBUS_ERROR;

    	if(m_Response.m_buffer[0]             != (byte)(unitID >> 0 & 0xFF))
    		return ModbusConst.MODBUS_ERROR;

    	if(m_Response.m_buffer[1] == (funcode & ~0x7F))
    		return ModbusConst.MODBUS_ERROR;

       	if(m_Response.m_buffer[1] != funcode)
       		/*! Invalid operation code */
			return ModbusConst.MODBUS_ERROR;

		// Reply is unit id, function, byte count and then that many bytes.
		if(m_Response.m_length   != (3 + (m_Response.m_buffer[2] & 0xFF)))
			/*! Invalid response length according to transaction*/
			return ModbusConst.MODBUS_ERROR;

		// Number of data bytes. Example: 10 coils arrive in 2 bytes.
		boolean_byte = (m_Response.m_length - 3);
		for(x = 0; x < boolean_byte; x++) {
			// Bits are unpacked lowest first and padding bits past length are ignored. If fewer
			// bytes arrive than needed, the remaining ret entries keep their old values.
			for(i = 0; i < 8 && ((x * 8) + i) < length; i++) {
				ret[(x * 8) + i] = ((m_Response.m_buffer[x + 3] & (1 << i)) == 0) ? 0 : 1;
			}
		}



		// Returns the requested count, not the number of bits decoded.
		return length;
    }

	/** Private word request reading engine.
	 *
	 * @param funcode
	 * @param unitID
	 * @param reference : first reference read
	 * @param length : number of registers read
	 * @param ret	  : return readden data.
	 * @return Number of read data
	 * @exception IllegalArgumentException */
	private int readWords(byte funcode, int unitID, int reference, int length, long ret[])
		throws IllegalArgumentException {

		// Verify the integrity of the data
		checkUnitId(unitID);
	    checkRegistersRange( reference,  length);

	    // Initialize modbus message
    	m_Request.m_buffer[0] = (byte)(unitID				>> 0 & 0xFF);
    	m_Request.m_buffer[1] = funcode;
    	m_Request.m_buffer[2] = (byte)(reference	>> 8 & 0xFF);
    	m_Request.m_buffer[3] = (byte)(reference	>> 0 & 0xFF);
    	m_Request.m_buffer[4] = (byte)(length		>> 8 & 0xFF);       /* length Hight */
    	m_Request.m_buffer[5] = (byte)(length		>> 0 & 0xFF);       /* length low */
		m_Request.m_length = 6;

		// Send request
		int recep_status = m_Transport.send(m_Request);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}
		// Receive frame from transport
		recep_status = m_Transport.receive(m_Response);
		if(recep_status != IModbusTransport.ERROR_OK)
		{
			return checkTransportError(recep_status);
		}

		if(m_Response.m_length < 3)
			/*! Response too short, length < 3 */
			return ModbusConst.MODBUS_ERROR;

    	if(m_Response.m_buffer[0] != (byte)(unitID >> 0 & 0xFF))
    		return ModbusConst.MODBUS_ERROR;
    	// An exception reply sets the high bit of the function code. Both sides are sign-extended
    	// bytes, so 0x83 read as -125 matches 0x03 | (byte)0x80.
    	if(m_Response.m_buffer[1] == (funcode | ModbusConst.EXCEPTION_FLAG)) {
			return ModbusConst.MODBUS_ERROR;
		}
       	if(m_Response.m_buffer[1] != funcode)
			return ModbusConst.MODBUS_ERROR;

		if(m_Response.m_length   != (3 + (m_Response.m_buffer[2] & 0xFF)))
			/*! Invalid response length according to transaction*/
			return ModbusConst.MODBUS_ERROR;
		// The byte count must match the request exactly. Example: 10 registers give a 23-byte
		// reply.
		if(m_Response.m_length != (3 + (2 * length)))
			/*! Invalid response length according to transaction*/
			return ModbusConst.MODBUS_ERROR;

		for(int i = 0, x = 3; i < length; i++, x += 2) {
		    // Big-endian words, unsigned 0 to 65535.
		    ret[i] = (m_Response.m_buffer[x] & 0xFF) << 8 |
		    	(m_Response.m_buffer[x + 1] & 0xFF);
		}

		return length;
	}

}
