/*
 * Starts RdeETG as an applet with a Page whose parameters come from a map and whose document base
 * is the loopback address, then checks the NOE target settings and the language choice.
 */
package com.zentevo.etg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.applet.Applet;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sun.misc.Unsafe;

/** The applet start: RdeETG(Applet) with the page's parameters. */
public class RdeETGAppletTest {

	/** The page's applet; made without its constructor, which refuses a headless run. */
	public static class Page extends Applet {
		Map<String, String> parameters;

		@Override
		public String getParameter(String name) {
			return parameters.get(name);
		}

		@Override
		public URL getDocumentBase() {
			try {
				return new URL("http://127.0.0.1:1/");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static RdeETG start(String... parameters) throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		// allocateInstance makes the Page without running any constructor, so parameters must be
		// set by hand right after.
		Page page = (Page) ((Unsafe) field.get(null)).allocateInstance(Page.class);
		page.parameters = new HashMap<String, String>();
		// Arguments go in name, value pairs.
		for (int i = 0; i < parameters.length; i += 2)
			page.parameters.put(parameters[i], parameters[i + 1]);
		RdeETG rde = new RdeETG(page);
		rde.init();
		return rde;
	}

	@Test
	public void noeTargetTakesModiconAddresses() throws Exception {
		RdeETG rde = start("Target", "NOE");
		assertEquals("127.0.0.1", rde.getString(rde.find("tcpAddress"), "text"));
		assertFalse(rde.getBoolean(rde.find("tcpAddress"), "editable"));
		assertNull(rde.find("saveAs"));
		rde.showEditPanel();
		Object address = rde.find(rde.splitEditPanel, "column1");
		rde.setString(address, "text", "400101");
		// 400101 is a holding register in Modicon syntax, so the type list has INT and DINT;
		// %MW100 is then refused since NOE mode takes only that syntax.
		rde.validAddress(address);
		assertEquals(2, rde.getCount(rde.find(rde.splitEditPanel, "column2")));
		rde.setString(address, "text", "%MW100");
		rde.validAddress(address);
		assertEquals("Invalid address", rde.getString(rde.find("message"), "text"));
	}

	@Test
	public void languageParameterPicksBundle() throws Exception {
		assertEquals("Fichier", start("Language", "French").BUNDLE.getString("file"));
		assertEquals("File", start().BUNDLE.getString("file"));
		// An unknown language falls back to the English bundle.
		assertEquals("File", start("Language", "klingon").BUNDLE.getString("file"));
	}
}
