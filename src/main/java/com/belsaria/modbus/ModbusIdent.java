/*
 * Reads a device's identification objects through a ModbusMaster and stores them in a
 * ModbusIdentResp. readIdentification sends a four-byte query through directRequest, checks the
 * header bytes echoed back, and copies each object's bytes to the matching setter. It repeats the
 * request from the object id named in response[5] until the device reports no more objects or a
 * check fails.
 */
package com.belsaria.modbus;

/** Modbus device identification fields.
  */
public class ModbusIdent  {

    private static final String version = "ModbusIdent V0.1";

    /**
     * Sent as query[1] and required back in response[1].
     */
    private final static byte MEI_TYPE = 0x0E;

    /** Basic identification category	*/
    private final static byte BASIC_ID    = 0x01;
    /** Regular identification category */
    private final static byte REGULAR_ID  = 0x02;

    /** Object zero, vendor name				*/
    private final static byte OBJ_VENDOR              = 0x00;
    private final static byte OBJ_PRODUCT_CODE        = 0x01;
    private final static byte OBJ_MAJOR_MINOR_REV     = 0x02;
    private final static byte OBJ_VENDOR_URL          = 0x03;
    private final static byte OBJ_PRODUCT_NAME        = 0x04;
    private final static byte OBJ_MODEL_NAME          = 0x05;
    private final static byte OBJ_USER_APP_NAME       = 0x06;


    /** Query buffer.				*/
    private byte query[] = new byte[ModbusConst.MAX_MESSAGE_LENGTH];
    /** Response buffer.			*/
    private byte response[] = new byte[ModbusConst.MAX_MESSAGE_LENGTH];

    /** Modbus connection pointer.		*/
    private ModbusMaster m_Master;


    /** Device Identification constructor.
     *
     * @param master Modbus connection pointer.
     */
    public ModbusIdent(ModbusMaster master) {
    	m_Master = master;

    }


    /** Get Class Version
     * @return Version
     */
    public static String getVersion() {
        return version;
    }


    /** Read device identification.
      *
      * @param resp Pointer to identification data.
      * @param basic_only True basic information only.
      * @return Operation status.
      * @exception IllegalArgumentException
      */
    public int readIdentification(ModbusIdentResp resp, boolean basic_only)
			throws IllegalArgumentException {
		boolean 	stop_loop = false;
		int 	status	  = ModbusConst.MODBUS_SUCCESS;
        // Starts at 0 so the first request asks from object 0; later rounds take the next id from
        // response[5].
        byte        buff_ptr  = 0;
		byte        cat       = 0;

        if (resp == null) {
			throw new IllegalArgumentException("ModbusAdaptorIdent class is null");
		}

    	cat = (basic_only) ? BASIC_ID : REGULAR_ID;

		// Clearing first leaves any object the device does not return as an empty string.
		resp.init();

        while(stop_loop == false) {
			/*! MODBUS REQUEST*/
			query[0] = ModbusConst.IDENTIFICATION;
			// Query layout is function code, MEI_TYPE, category, first object id; directRequest
			// puts unit id 0 in front and strips it from the reply, so response[0] holds the
			// function code.
			query[1] = MEI_TYPE;
			query[2] = cat;
			query[3] = buff_ptr;
			if(m_Master.directRequest(0, 4, query, response) != ModbusConst.MODBUS_SUCCESS) {

				/*! Check identification level */
				if(response[0] == 0)
					status = ModbusConst.MODBUS_ERROR;
				// Each mismatch only sets MODBUS_ERROR, which ends the loop.
				if(response[0] != ModbusConst.IDENTIFICATION)
					status = ModbusConst.MODBUS_ERROR;
				if(response[1] != MEI_TYPE)
					status = ModbusConst.MODBUS_ERROR;
				if(response[2] != cat)
					status = ModbusConst.MODBUS_ERROR;

				if(response[3] == 0) /* No Object */
					status = ModbusConst.MODBUS_ERROR;

				// A zero response[4] ends the loop after this batch; otherwise response[5] becomes
				// the first object id of the next query.
				if(status == ModbusConst.MODBUS_SUCCESS) {
					/* Get identification message */
					if(response[4] == (byte) 0x00)
					stop_loop = true;
					else
					buff_ptr  = response[5];

					// Objects follow from index 7 as an id byte, a size byte, then size data
					// bytes.
					int nbof_object = response[6];
					int offset = 0;
					for(int i = 0; i < nbof_object; i++) {
						int obj_id 	= response[7+offset];
						// Size is masked to 0..255; the id is not, so an id byte above 0x7F
						// becomes negative and matches no case.
						int obj_size = response[7+1+offset] & 0xFF;

						// String
						char obj_data[] = new char[obj_size];

						for(int x = 0; x < obj_size; x++) {
								obj_data[x] = (char)(response[7+2+x+offset] & 0xFF);
						}

						// Example: a first object of size 5 spans indexes 7 to 13, so offset
						// becomes 7 and the next id is read at index 14.
						offset += (2+obj_size);

						// Unlisted ids are skipped; a repeated id overwrites the earlier value.
						switch(obj_id) {
							case OBJ_VENDOR:
								resp.setVendorName(String.valueOf(obj_data));
								break;
							case OBJ_PRODUCT_CODE:
								resp.setProductCode(String.valueOf(obj_data));
								break;
							case OBJ_MAJOR_MINOR_REV:
								resp.setMajorMinorRevision(String.valueOf(obj_data));
								break;
							case OBJ_VENDOR_URL:
								resp.setVendorUrl(String.valueOf(obj_data));
								break;
							case OBJ_PRODUCT_NAME:
								resp.setProductName(String.valueOf(obj_data));
								break;
							case OBJ_MODEL_NAME:
								resp.setModelName(String.valueOf(obj_data));
								break;
							case OBJ_USER_APP_NAME:
								resp.setUserApplicationName(String.valueOf(obj_data));
								break;
						}
					}
				}
			} else {
				status = ModbusConst.MODBUS_ERROR;
			}

			if(status == ModbusConst.MODBUS_ERROR) {
				stop_loop = true;
			}
        }
        return status;
    }
}
