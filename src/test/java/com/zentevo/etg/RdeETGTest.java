/*
 * Drives RdeETG through the same calls its widgets make: dialogs are parsed from their XML, filled
 * by name and passed to the exec methods, and results are read back from the tree, table and
 * message widgets. Saving goes to local zip files in the working directory, and a second RdeETG
 * opened afterwards shows what the first one wrote.
 */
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
		// Removes the zips earlier tests saved, so each test opens on the default empty data set.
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
		// texts holds widget name, text pairs.
		for (int i = 0; i < texts.length; i += 2)
			rde.setString(rde.find(dialog, texts[i]), "text", texts[i + 1]);
		rde.add(dialog);
		return dialog;
	}

	void newTable(String name) throws Exception {
		newTable(name, "default");
	}

	void newTable(String name, String template) throws Exception {
		Object dialog = dialog("/newTableDialog.xml", "field", name, "field2", template);
		// Runs the new-table action with the name and template fields of the dialog.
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
		// null when no message dialog is showing.
		return body == null ? null : rde.getString(body, "text");
	}

	@Test
	public void startShowsEmptyTableAndSettings() {
		Object tree = rde.find("treeView");
		assertEquals("Empty", tree(rde));
		assertEquals(0, rde.getSelectedIndex(tree));
		// Eight columns, status among them, and 32 rows.
		assertEquals(8, rde.getColumnCount());
		assertEquals("status", rde.getColumnType(RdeETG.STATUS_COLUMN));
		assertEquals(32, rde.getCount(rde.find("tableView")));
		// The default address is a local file, so nothing here needs a device.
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
			// A rejected entry puts the last accepted rate back in the field and leaves the rate
			// itself unchanged.
			assertEquals("500", rde.getString(field, "text"));
			assertEquals(500, rde.getRate());
		}
	}

	@Test
	public void newTableAfterSelectedOneAndNameRequired() throws Exception {
		newTable("Motors");
		assertEquals("Empty,Motors", tree(rde));
		// The new table goes in after the selected one and becomes selected.
		assertEquals(1, rde.getSelectedIndex(rde.find("treeView")));
		assertEquals(32, rde.getRowCount());
		newTable("");
		assertEquals("Table name can't be null", messageDialog());
		assertEquals("Empty,Motors", tree(rde));
		newTable("Pumps", "missing");
		// A template that does not exist adds no table.
		assertEquals("Empty,Motors", tree(rde));
	}

	@Test
	public void saveWritesTablesAndNextStartReadsThem() throws Exception {
		newTable("Motors");
		rde.setModelCellValue(2, RdeETG.ADDRESS_COLUMN, "%MW10");
		rde.execSave(null, null);
		ZipFile zip = new ZipFile("rdt.zip");
		// The data set is one zip holding the entry rdt.xml.
		assertNotNull(zip.getEntry("rdt.xml"));
		zip.close();
		rde = open();
		assertEquals("Empty,Motors", tree(rde));
		selectTable(1);
		// Reopening reads the zip back: table Motors and its address cell return.
		assertEquals("%MW10", rde.getViewCellValue(2, RdeETG.ADDRESS_COLUMN));
		assertEquals(32, rde.getRowCount());
	}

	@Test
	public void saveAsLocalFileAndLoadItFromAddressField() throws Exception {
		newTable("Pumps");
		Object dialog = dialog("/saveAsDialog.xml", "addr", "localhost:other.zip");
		rde.execSaveAs(dialog, rde.find(dialog, "addr"), rde.find(dialog, "pswd"));
		assertTrue(new File("other.zip").exists());
		// Save As writes only the new file; the default zip is not created.
		assertTrue(!new File("rdt.zip").exists());
		RdeETG other = open();
		Object address = other.find("tcpAddress");
		other.setString(address, "text", "localhost:other.zip");
		other.execTcpAddress(address);
		assertEquals("Empty,Pumps", tree(other));
	}

	void select(String view, int index) {
		Object list = rde.find(view);
		for (int i = 0; i < rde.getCount(list); i++)
			rde.setBoolean(rde.getItem(list, i), "selected", i == index);
		rde.setFocus(list);
	}

	void selectTable(int index) {
		select("treeView", index);
		rde.treeNodeSelected();
	}

	void selectRow(int row) {
		select("tableView", row);
		rde.rowSelected();
	}

	Object edit(int column) {
		// Edit fields are named column plus the column number.
		return rde.find(rde.splitEditPanel, "column" + column);
	}

	String choices(Object combo) {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < rde.getCount(combo); i++)
			list.append(i == 0 ? "" : ",").append(rde.getString(rde.getItem(combo, i), "text"));
		return list.toString();
	}

	@Test
	public void renameAndDeleteTableButNotTheFirst() throws Exception {
		newTable("Motors");
		Object dialog = dialog("/renameTableDialog.xml", "field", "Pumps");
		rde.execRenameTable(dialog, rde.find(dialog, "field"));
		assertEquals("Empty,Pumps", tree(rde));
		rde.showDeleteTableDialog();
		assertEquals("Delete table Pumps", rde.getString(rde.find("label"), "text"));
		rde.execDeleteTable(rde.find("dialog"));
		assertEquals("Empty", tree(rde));
		rde.showRenameTableDialog();
		// The first table, Empty, can be neither renamed nor deleted; the message dialog is closed
		// before the next one opens.
		assertEquals("Forbiden to rename this table", messageDialog());
		rde.closeDialog(rde.find("dialog"));
		rde.showDeleteDialog();
		assertEquals("Forbiden to delete this table", messageDialog());
	}

	@Test
	public void copyAndPasteTableUnderNewName() throws Exception {
		newTable("Motors");
		newTable("Last");
		selectTable(1);
		rde.setModelCellValue(3, RdeETG.ADDRESS_COLUMN, "%MW7");
		rde.execCopy();
		rde.showPastDialog();
		Object dialog = rde.find("dialog");
		rde.setString(rde.find(dialog, "field"), "text", "Motors2");
		rde.execPasteTable(dialog, rde.find(dialog, "field"));
		// The copy lands right after the selected Motors, and the table shown is the pasted one,
		// carrying the copied cell.
		assertEquals("Empty,Motors,Motors2,Last", tree(rde));
		assertEquals("%MW7", rde.getViewCellValue(3, RdeETG.ADDRESS_COLUMN));
		assertEquals(32, rde.getRowCount());
	}

	@Test
	public void rowsNewCopyPasteAndDelete() throws Exception {
		newTable("Motors");
		rde.setModelCellValue(0, RdeETG.ADDRESS_COLUMN, "%MW1");
		selectRow(0);
		rde.showNewDialog();
		// A new row goes below the selected row 0 and is selected, blank, while row 0 keeps its
		// value.
		assertEquals(1, rde.getSelectedIndex(rde.find("tableView")));
		assertEquals("", rde.getViewCellValue(1, RdeETG.ADDRESS_COLUMN));
		assertEquals("%MW1", rde.getViewCellValue(0, RdeETG.ADDRESS_COLUMN));
		assertNotNull(rde.getParent(rde.splitEditPanel));
		// The row count stays 32 through inserting, pasting and deleting rows.
		assertEquals(32, rde.getRowCount());
		selectRow(0);
		rde.execCopy();
		selectRow(5);
		rde.showPastDialog();
		// Pasting a row overwrites the selected row 5 rather than inserting.
		assertEquals("%MW1", rde.getViewCellValue(5, RdeETG.ADDRESS_COLUMN));
		rde.showDeleteDialog();
		rde.execDeleteRow(rde.find("dialog"));
		// Deleting a row clears it in place.
		assertEquals("", rde.getViewCellValue(5, RdeETG.ADDRESS_COLUMN));
		assertEquals(32, rde.getRowCount());
	}

	@Test
	public void editPanelChecksAddressUpdatesAndCancels() throws Exception {
		newTable("Motors");
		selectRow(2);
		rde.showEditPanel();
		Object address = edit(RdeETG.ADDRESS_COLUMN);
		rde.setString(address, "text", "%M3");
		rde.validAddress(address);
		// %M3 is a coil, so the lists offer only BOOL and BOOLEAN.
		assertEquals("BOOL", choices(edit(RdeETG.TYPE_COLUMN)));
		assertEquals("BOOLEAN", choices(edit(RdeETG.FORMAT_COLUMN)));
		rde.setString(address, "text", "%XX");
		rde.validAddress(address);
		assertEquals("Invalid address", rde.getString(rde.find("message"), "text"));
		rde.setString(address, "text", "%mw10");
		rde.validAddress(address);
		// Lower-case %mw10 is accepted as a holding register; the update below stores it as %MW10.
		assertEquals("INT,DINT", choices(edit(RdeETG.TYPE_COLUMN)));
		assertEquals("DECIMAL", choices(edit(RdeETG.FORMAT_COLUMN)));
		rde.setInteger(edit(RdeETG.TYPE_COLUMN), "selected", 1);
		rde.setString(edit(RdeETG.TYPE_COLUMN), "text", "DINT");
		rde.setString(edit(RdeETG.FORMAT_COLUMN), "text", "DECIMAL");
		rde.setString(edit(RdeETG.NAME_COLUMN), "text", "a&lt;b");
		rde.execUpdate();
		assertEquals("%MW10", rde.getViewCellValue(2, RdeETG.ADDRESS_COLUMN));
		assertEquals("DINT", rde.getModelCellValue(2, RdeETG.TYPE_COLUMN));
		rde.setString(address, "text", "%M1");
		rde.execCancel();
		// Cancel restores the edit fields from the stored values of the row.
		assertEquals("%MW10", rde.getString(address, "text"));
		assertEquals("a&lt;b", rde.getString(edit(RdeETG.NAME_COLUMN), "text"));
		rde.execSave(null, null);
		rde = open();
		selectTable(1);
		assertEquals("DINT", rde.getModelCellValue(2, RdeETG.TYPE_COLUMN));
		// The name text a&lt;b survives save and reload exactly as typed.
		assertEquals("a&lt;b", rde.getViewCellValue(2, RdeETG.NAME_COLUMN));
	}
}
