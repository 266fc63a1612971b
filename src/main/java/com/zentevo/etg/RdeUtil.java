package com.zentevo.etg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Address rules of the Ethernet gateway: ETG syntax (%M, %I, %IW, %MW followed by the Modbus
 * reference 0..65535) or, in NOE mode, Modicon syntax (0xxxxx, 1xxxxx, 3xxxxx, 4xxxxx, reference + 1).
 * Kinds: 0 invalid, 1 coil, 2 discrete input, 3 input register, 4 holding register.
 */
public class RdeUtil {

	/**
	 * Up to five digits, so parseInt cannot overflow. A value such as 99999 still matches and is
	 * then rejected by the range check.
	 */
	private static final Pattern ETG_ADDRESS = Pattern.compile("%(M|I)(W?)(\\d{1,5})");
	/**
	 * The leading digit picks the kind and five digits follow. "000000" matches but gives
	 * reference -1, which is rejected below.
	 */
	private static final Pattern NOE_ADDRESS = Pattern.compile("([0134])(\\d{5})");

	/**
	 * These tables are indexed by kind, and all three must keep the same order. Index 0 is empty,
	 * so an invalid address accepts no type or format.
	 */
	private static final String[][] TYPES = { {}, { "BOOL" }, { "BOOL" }, { "INT" }, { "INT", "DINT" } };
	private static final String[][] FORMATS = { {}, { "BOOLEAN" }, { "BOOLEAN" }, { "DECIMAL" }, { "DECIMAL" } };
	private static final String[] MB_TYPES = { "", "coil", "discrete input", "input register", "register" };

	private boolean modeNOE;
	private boolean noeSyntax;
	private int kind;
	private int reference;

	public RdeUtil(String address) {
		this(address, false);
	}

	public RdeUtil(String address, boolean modeNOE) {
		this.modeNOE = modeNOE;
		init(address);
	}

	/** Reads an address in either syntax. */
	public void init(String address) {
		kind = 0;
		// Upper-casing lets "%mw10" be read as "%MW10". Null becomes "", which matches neither
		// pattern and leaves kind 0.
		String value = (address == null) ? "" : address.toUpperCase();
		Matcher m = ETG_ADDRESS.matcher(value);
		if (m.matches()) {
			noeSyntax = false;
			reference = Integer.parseInt(m.group(3));
			boolean word = m.group(2).length() != 0;
			if (reference <= 65535)
				kind = m.group(1).equals("M") ? (word ? 4 : 1) : (word ? 3 : 2);
			return;
		}
		m = NOE_ADDRESS.matcher(value);
		if (m.matches()) {
			noeSyntax = true;
			// Modicon numbers are one-based. For example, "400101" gives reference 100 and kind 4.
			reference = Integer.parseInt(m.group(2)) - 1;
			if (reference >= 0 && reference <= 65535)
				kind = "0134".indexOf(m.group(1)) + 1;
		}
	}

	/** Kind of the address in the mode's syntax, 0 when invalid. */
	public int checkAddress() {
		// An address valid only in the other syntax counts as invalid, so %MW100 in NOE mode gives
		// 0.
		return (noeSyntax == modeNOE) ? kind : 0;
	}

	public String[] GetTypeFromAddress() {
		return TYPES[checkAddress()];
	}

	public String[] GetFormatFromAddress() {
		return FORMATS[checkAddress()];
	}

	/** True when type and format suit the address. */
	public boolean checkTypeAndFormat(String type, String format) {
		return contains(TYPES[checkAddress()], type) && contains(FORMATS[checkAddress()], format);
	}

	/** Same as checkTypeAndFormat, a new row (both empty) accepted. */
	public boolean checkTypeAndFormatEdit(String type, String format) {
		return (type.length() == 0 && format.length() == 0) || checkTypeAndFormat(type, format);
	}

	/** Modbus client type of the variable, in either syntax; "" when not supported. */
	public String getTypeMBClient(String type, String format) {
		// This uses kind rather than checkAddress, so an address in either syntax is served
		// whatever the mode.
		if (!contains(TYPES[kind], type) || !contains(FORMATS[kind], format))
			return "";
		// DINT appears only in the holding register list, so int32 is returned only for kind 4.
		return type.equals("DINT") ? "int32" : MB_TYPES[kind];
	}

	/** Modbus reference of the address, "" when invalid. */
	public String getAddressMBClient() {
		return (kind == 0) ? "" : Integer.toString(reference);
	}

	private static boolean contains(String[] list, String value) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(value))
				return true;
		}
		return false;
	}
}
