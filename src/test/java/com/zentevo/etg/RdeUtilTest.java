/*
 * Checks RdeUtil's address rules. An address in either of two syntaxes maps to a kind from 1 to 4
 * and to a reference string for the Modbus client. The kind then selects the allowed type and
 * format lists and the Modbus client type. The boolean constructor argument turns on the numeric
 * syntax, and init re-points one instance at a new address.
 */
package com.zentevo.etg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address rules. */
public class RdeUtilTest {

	@Test
	public void etgSyntaxKindsAndReferences() {
		String[] addresses = { "%M5", "%i7", "%IW7", "%mw65535" };
		// The kind is the array index plus one, so %M is 1, %I 2, %IW 3 and %MW 4; the lower-case
		// forms show that the prefix letters are matched without regard to case.
		for (int kind = 1; kind <= 4; kind++) {
			RdeUtil util = new RdeUtil(addresses[kind - 1]);
			assertEquals(kind, util.checkAddress());
			// With the numeric syntax switched on, the same %-address gives kind 0, so the two
			// modes do not overlap.
			assertEquals(0, new RdeUtil(addresses[kind - 1], true).checkAddress());
		}
		assertEquals("65535", new RdeUtil("%MW65535").getAddressMBClient());
	}

	@Test
	public void noeSyntaxOnlyInNoeMode() {
		String[] addresses = { "000006", "100001", "300008", "465536" };
		// The first digit gives the kind (0, 1, 3 and 4 give kinds 1 to 4), and the rest less one
		// gives the reference: 300008 gives 7 and 465536 gives 65535.
		String[] references = { "5", "0", "7", "65535" };
		for (int kind = 1; kind <= 4; kind++) {
			RdeUtil util = new RdeUtil(addresses[kind - 1], true);
			assertEquals(kind, util.checkAddress());
			assertEquals(references[kind - 1], util.getAddressMBClient());
			assertEquals(0, new RdeUtil(addresses[kind - 1]).checkAddress());
		}
	}

	@Test
	public void invalidAddresses() {
		// These are rejected: values past either end (%MW65536, 400000, 465537), an unknown or
		// bare prefix, a first digit 2, an empty string and a trailing space.
		for (String address : new String[] { "%XX", "%MW65536", "%MW", "400000", "465537", "200001", "", "%MW1 " }) {
			// Only the strings starting with 4 or 2 are judged in numeric mode.
			RdeUtil util = new RdeUtil(address, address.startsWith("4") || address.startsWith("2"));
			assertEquals(address, 0, util.checkAddress());
			// A rejected address yields an empty type list and an empty reference, never null.
			assertEquals(0, util.GetTypeFromAddress().length);
			assertEquals("", util.getAddressMBClient());
		}
	}

	@Test
	public void typeAndFormatLists() {
		RdeUtil holding = new RdeUtil("%MW10");
		assertArrayEquals(new String[] { "INT", "DINT" }, holding.GetTypeFromAddress());
		assertArrayEquals(new String[] { "DECIMAL" }, holding.GetFormatFromAddress());
		RdeUtil coil = new RdeUtil("%M3");
		assertArrayEquals(new String[] { "BOOL" }, coil.GetTypeFromAddress());
		assertArrayEquals(new String[] { "BOOLEAN" }, coil.GetFormatFromAddress());
		assertArrayEquals(new String[] { "INT" }, new RdeUtil("%IW3").GetTypeFromAddress());
		assertTrue(coil.checkTypeAndFormat("BOOL", "BOOLEAN"));
		assertFalse(coil.checkTypeAndFormat("INT", "DECIMAL"));
		// checkTypeAndFormat rejects an empty pair, while checkTypeAndFormatEdit accepts it but
		// rejects a type with no format.
		assertFalse(coil.checkTypeAndFormat("", ""));
		assertTrue(coil.checkTypeAndFormatEdit("", ""));
		assertFalse(coil.checkTypeAndFormatEdit("BOOL", ""));
	}

	@Test
	public void modbusClientTypeInEitherSyntax() {
		RdeUtil util = new RdeUtil("");
		// Each row holds the address, type, format and expected client type; an empty expectation
		// marks a pair the address does not allow, such as DINT on %IW or the BOOLEAN format on
		// %MW.
		String[][] cases = { { "%MW1", "INT", "DECIMAL", "register" }, { "400002", "DINT", "DECIMAL", "int32" },
			{ "%M1", "BOOL", "BOOLEAN", "coil" }, { "100002", "BOOL", "BOOLEAN", "discrete input" },
			{ "%IW1", "INT", "DECIMAL", "input register" }, { "%IW1", "DINT", "DECIMAL", "" },
			{ "%MW1", "INT", "BOOLEAN", "" }, { "%XX", "INT", "DECIMAL", "" } };
		for (String[] c : cases) {
			// The instance was built without the numeric flag, yet the numeric addresses still
			// resolve after init.
			util.init(c[0]);
			assertEquals(c[0] + " " + c[1], c[3], util.getTypeMBClient(c[1], c[2]));
		}
		util.init("400002");
		assertEquals("1", util.getAddressMBClient());
	}
}
