package com.belsaria.modbus;

/** Modbus communication constant.
  *
  */
public class ModbusConst {

  /** Reading Operation Code. Read Holding Registers.			*/
  public static final byte READ_MULTIPLE_REGISTERS	= 0x03;
  /** Reading Operation Code. Read input Registers.			*/
  public static final byte READ_INPUT_REGISTERS = 0x04;
  /** Writing Operation Code.									*/
  public static final byte WRITE_MULTIPLE_REGISTERS	= 0x10;
  /** Reading Operation Code.									*/
  public static final byte READ_COILS	= 0x01;
  /** Reading Operation Code.									*/
  public static final byte READ_DISCRETE_INPUTS = 0x02;
  /** Writing Operation Code.									*/
  public static final byte WRITE_COILS = 0x0F;
  /** Reading Operation Code.Read device identification.		*/
  public static final byte IDENTIFICATION = 0x2B;
  /** Reading Operation Code.Read device serial diagnostic.	*/
  public static final byte DIAGNOSTIC_SERIAL = 0x08;

  /**
   * Coil state bytes, high byte of the standard single-coil value, so on is sent as 0xFF00 and off
   * as 0x0000. The bit-packed multi-coil write in ModbusMaster sets each coil as a single bit and
   * does not take these values.
   */
  public static final byte COIL_OFF	= 0x00;
  /**
   * 0xFF does not fit a signed Java byte, so the cast is needed and the stored value is -1.
   * Comparing it with a byte read straight from a buffer matches, but comparing with a masked int
   * such as (buffer[i] & 0xFF) needs the same 0xFF mask on this constant.
   */
  public static final byte COIL_ON	= (byte)0xFF;

  /* Exceptions codes */

  /** Exception code.						*/
  public static final byte EXCEPTION_FLAG = (byte) 0x80;
  /** Exception code.Read Exception Status	*/
  public static final byte READ_EXCEPTION_STATUS	= 0x07;

  /** Illegal function.						*/
  public static final byte ILLEGAL_FUNCTION	 		= 0x01;
  /** Illegal data address.					*/
  public static final byte ILLEGAL_DATA_ADDRESS 	= 0x02;
  /** Illegal data value.						*/
  public static final byte ILLEGAL_DATA_VALUE 		= 0x03;
  /** Illegal response length.				*/
  public static final byte ILLEGAL_RESPONSE_LENGTH 	= 0x04;

  /** Addresse max T.							*/
  public static final int ADDRESS_MAX = 65535;
  /** Message max length						*/
  public static final int MAX_MESSAGE_LENGTH = 256;
  /** Maximum read coils.						*/
  public static final int COILS_MAX_READ	= 2000;
  /** Maximum write coils.					*/
  public static final int COILS_MAX_WRITE 	= 1968;
  /** Maximum read registers.					*/
  public static final int REGISTER_MAX_READ = 125;
  /** Maximum write modbus registers.			*/
  public static final int REGISTER_MAX_WRITE = 123;
  /**	UINT16 MAX									 */
  public static final int UINT16_MAX = 65535;
	
  /**	UINT16 MIN									 */
  public static final int UINT16_MIN = 0;
	
  /**	UINT8 MAX									 */
  public static final int UINT8_MAX = 255;

	
	
  /**	UINT8 MIN									 */
  public static final int UINT8_MIN = 0;
    

  /**	Error identification MODBUS.				 */
  public static final int MODBUS_SUCCESS = 0;
  /**	Error identification MODBUS addressing.		 */
  public static final int MODBUS_ERROR = -1;
  /** Debug exception mode.						*/
  public static final int DEBUG = 0;


  /* Variables Identification */

  /** Coil, binary variables.						*/
  public static final String DT_COIL = "coil";
  /** Register, integer 16 bits variables.	     */
  public static final String DT_REGISTER = "register";
  /** Input Register, integer 16 bits variables.	 */
  public static final String DT_INPUT_REGISTER = "input register";
  /** Discrete input, binary variables.	 */
  public static final String DT_DISCRETE_INPUT = "discrete input";
  /** Signed Integer 32 bits variables.           */
  public static final String DT_INT32 = "int32";
  /** Signed Integer 32 bits variables, swapped words.           */
  public static final String DT_INT32_SWAP = "int32swap";


  /** Constructor.
    */
  private ModbusConst() {
  }

}
