package com.belsaria.modbus;

/**
 * Utilities to help management of values
 */
public class ModbusUtil {

	/**
	 * Return an hexadecimal representation of a value
	 *
	 * @param val value to treat
	 *
	 * @return String
	 */
	public static String toHex(byte val) {

		// A negative byte is sign-extended here, e.g. (byte)0xAB gives "ffffffab", so only the
		// last two characters are kept.
		String in = Integer.toHexString(val);
		String out = in.toUpperCase();

		if (out.length() == 1) {
			out = "0" + out;
		} else if (out.length() != 2) {
			// handle 4 bytes values
			out = out.substring(out.length() - 2, out.length());
		}

		return (out);
	}


	/**
	 * Return an hexadecimal representation of a value
	 *
	 * @param val value to treat
	 *
	 * @return String
	 */
	public static String toHex(short val) {

		// A negative short gives eight digits, e.g. -1 gives "ffffffff", which is cut to "FFFF".
		String in = Integer.toHexString(val);
		String out = in.toUpperCase();

		if (out.length() == 1) {
			out = "000" + out;
		} else if (out.length() == 2) {
			out = "00" + out;
		} else if (out.length() == 3) {
			out = "0" + out;
		} else if (out.length() != 4) {
			// for 4 bytes values
			out = out.substring(out.length() - 4, out.length());
		}

		return (out);
	}


	/**
	 * Return an hexadecimal representation of a byte array.
	 *
	 * @param buf the byte array
	 * @param len character number to treat
	 *
	 * @return String
	 */
	public static String toHex(byte[] buf, int len) {
		short ind = 0;
		short subInd;
		// A len above 32767 wraps to a negative value here, and nothing is printed.
		short length = (short)len;
		String strTemp = "";

		// Build a 8 column string.
		while (length > 0) {
			// Full rows of 8 end with a newline and the last row does not. For example, 20 bytes
			// print rows labelled 0000, 0008 and 0010, the last holding 4 values.
			if (length > 8) {
				strTemp += toHex(ind) + ": ";
				subInd = 0;

				// Generate 8 values
				while (subInd < 8) {
					strTemp += toHex(buf[ind]) + " ";
					ind++;
					length--;
					subInd++;
				}
				strTemp += "\n";
			} else {
				// and the end
				strTemp += toHex(ind) + ": ";

				while (length > 0) {
					strTemp += toHex(buf[ind]) + " ";
					ind++;
					length--;
				}
			}
		}

		return (strTemp);
	}
}
