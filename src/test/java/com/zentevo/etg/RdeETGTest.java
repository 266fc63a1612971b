package com.zentevo.etg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/** The window's jobs on the local data set, through RdeETG as the window start builds it. */
public class RdeETGTest {

	RdeETG rde;

	@Before
	public void start() {
		new File("rdt.zip").delete();
		new File("other.zip").delete();
		rde = open();
	}

	static RdeETG open() {
		RdeETG rde = new RdeETG();
		rde.init();
		return rde;
	}

	Object dialog(String path, String... texts) throws Exception {
		Object dialog = rde.parse(path);
		for (int i = 0; i < texts.length; i += 2)
			rde.setString(rde.find(dialog, texts[i]), "text", texts[i + 1]);
		rde.add(dialog);
		return dialog;
	}

	void newTable(String name) throws Exception {
		Object dialog = dialog("/newTableDialog.xml", "field", name);
		rde.execNewTable(dialog, rde.find(dialog, "field"), rde.find(dialog, "field2"));
	}

	static String tree(RdeETG rde) {
		Object tree = rde.find("treeView");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rde.getCount(tree); i++)
			names.append(i == 0 ? "" : ",").append(rde.getString(rde.getItem(tree, i), "text"));
		return names.toString();
	}

	String messageDialog() {
		Object body = rde.find("messageBody");
		return body == null ? null : rde.getString(body, "text");
	}

	@Test
	public void startShowsEmptyTableAndSettings() {
		Object tree = rde.find("treeView");
		assertEquals("Empty", tree(rde));
		assertEquals(0, rde.getSelectedIndex(tree));
		assertEquals(8, rde.getColumnCount());
		assertEquals("status", rde.getColumnType(RdeETG.STATUS_COLUMN));
		assertEquals(32, rde.getCount(rde.find("tableView")));
		assertEquals("localhost:rdt.zip", rde.getString(rde.find("tcpAddress"), "text"));
		assertEquals("1000", rde.getString(rde.find("rateField"), "text"));
	}

	@Test
	public void rateFieldKeepsPositiveNumbersOnly() {
		Object field = rde.find("rateField");
		rde.setString(field, "text", "500");
		rde.execRate(field);
		assertEquals(500, rde.getRate());
		for (String bad : new String[] { "abc", "0" }) {
			rde.setString(field, "text", bad);
			rde.execRate(field);
			assertEquals("Invalid character, only numeric positive value accepted", rde.getString(rde.find("message"), "text"));
			assertEquals("500", rde.getString(field, "text"));
		}
	}

	@Test
	public void newTableAfterSelectedOneAndNameRequired() throws Exception {
		newTable("Motors");
		assertEquals("Empty,Motors", tree(rde));
		assertEquals(1, rde.getSelectedIndex(rde.find("treeView")));
		assertEquals(32, rde.getRowCount());
		newTable("");
		assertEquals("Table name can't be null", messageDialog());
		assertEquals("Empty,Motors", tree(rde));
	}

	@Test
	public void saveWritesTablesAndNextStartReadsThem() throws Exception {
		newTable("Motors");
		rde.setModelCellValue(2, RdeETG.ADDRESS_COLUMN, "%MW10");
		rde.execSave(null, null);
		ZipFile zip = new ZipFile("rdt.zip");
		assertNotNull(zip.getEntry("rdt.xml"));
		zip.close();
		RdeETG next = open();
		assertEquals("Empty,Motors", tree(next));
		Object tree = next.find("treeView");
		next.setBoolean(next.getItem(tree, 0), "selected", false);
		next.setBoolean(next.getItem(tree, 1), "selected", true);
		next.treeNodeSelected();
		assertEquals("%MW10", next.getViewCellValue(2, RdeETG.ADDRESS_COLUMN));
		assertEquals(32, next.getRowCount());
	}

	@Test
	public void saveAsLocalFileAndLoadItFromAddressField() throws Exception {
		newTable("Pumps");
		Object dialog = dialog("/saveAsDialog.xml", "addr", "localhost:other.zip");
		rde.execSaveAs(dialog, rde.find(dialog, "addr"), rde.find(dialog, "pswd"));
		assertTrue(new File("other.zip").exists());
		assertTrue(!new File("rdt.zip").exists());
		RdeETG other = open();
		Object address = other.find("tcpAddress");
		other.setString(address, "text", "localhost:other.zip");
		other.execTcpAddress(address);
		assertEquals("Empty,Pumps", tree(other));
	}
}
