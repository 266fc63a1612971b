package com.belsaria.modbus;

/** Modbus message.
  * @see <a href = 'package-summary.html'>Modbus</a>
  */
public class ModbusMessage {

  /**	Buffer of message.		*/
  public byte[]               m_buffer;
  /**	Message length.			*/
  public int                 	m_length;
  /**	Transaction identifier.	*/
  public int                  m_transID;

  /**	Modbus Message constructor.
    *
    */
  public ModbusMessage( ) {
    // Fixed 256-byte buffer; m_length is how many bytes of it hold the current frame.
    m_buffer    = new byte[ModbusConst.MAX_MESSAGE_LENGTH];
	  m_length    = 0;
	  m_transID   = 0;
  }

}
