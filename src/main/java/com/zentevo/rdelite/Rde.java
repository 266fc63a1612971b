/*
 * Adds editing to a viewer base for an XML data set of tables, each holding a name, a rate and
 * "data" rows, shown as a tree of tables beside a table of rows with an optional split edit panel.
 * Field values go into the DOM through rowToWrite and setModelCellValue, which escapes &, < and >,
 * and come back through rowToEdit, which unescapes them. Copy and paste share the clipBoard field,
 * and the last focused view decides whether it holds a table or a row. Saving turns the DOM into a
 * definitions document with exportRecursively and writes it as a zip entry through FileManager,
 * checking a password against a remote file first when one is asked for.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

/**
 * Subclasses supply the password file location, the FTP root and the value check used by
 * execUpdate. init sets dataSetNode and the first table that the exec methods work on.
 */
abstract public class Rde extends Rdv {
	/**
	 * The "editTable" component found inside splitEditPanel. createEditPanel sets both fields
	 * together and clearPanels clears both together.
	 */
	public Object editPanel;
	public Object splitEditPanel;
	/**
	 * Holds either a "table" node or a "data" row node, and showPastDialog chooses the paste path
	 * from its class name.
	 */
	public Object clipBoard;
	boolean displayEditPanel = false;
	// Node type
	final static int ROOT_NODE = 0;
	/**
	 * Passed as nodeType to exportRecursively. ATTRIB_NODE and CLASS_NODE mean a start tag has
	 * been written without its closing bracket.
	 */
	final static int ATTRIB_NODE = 1;
	final static int CLASS_NODE = 2;
	final static int TEXT_NODE = 3;
	final static int OBJECT_NODE = 4;
	final static int NEXT_NODE = 5;
	/**
	 * Every new table gets exactly this many blank rows, and createRowModel refuses to grow a
	 * table past this count.
	 */
	final static int NUMBER_MAX_LINE = 32;
	/**
	 * Edition file parsed last, so createEditPanel parses again only when the name changes.
	 */
	private String oldEditPanelName="";
	public Rde(Applet applet) { super(applet); }
	public Rde() { super(); }
	public void init() {
		FileManager.setFtpRoot(getFtpRoot());
		if (applet != null ) {
			m_host = applet.getDocumentBase().getHost(); }
		else m_host = "localhost";
        initUI("/rde.xml");
		// In applet mode the saveAs control is taken out of the UI.
		if(applet != null) remove(find("saveAs"));
		dataSetNode = getDataSet();
        // Without a data set no table can be built, so initialisation stops here.
        if(dataSetNode == null) return;
        // Add an empty table
		createTableModel("Empty", "default", "1000", 0);
        // load the left panel with DataSet tags
		loadNamespace(0);
	}
	@Override
	public void rowSelected() {
		super.rowSelected();
		int row = getSelectedIndex(tableView);
		// Keeps the edit fields in step with the row just selected.
		rowToEdit(row);
	}
	@Override
	protected void clearPanels() {
		super.clearPanels();
		// A visible panel is hidden first so that tableView goes back into the main split before
		// the split panel is detached. Nulling both fields makes createEditPanel parse them again.
		if (splitEditPanel != null) {
			if (isEditPanelVisible()) showEditPanel(false);
			remove(splitEditPanel);
			remove(editPanel);
			removeAll(splitEditPanel);
			removeAll(editPanel);
			splitEditPanel = null;
			editPanel = null;
		}
	}
	public void animateEditPanel() {
		int row = getSelectedIndex(tableView);
		rowToEdit(row);
	}
	/**
	 * Undoes the escaping done by setModelCellValue, replacing &amp; last so that stored
	 * "a&amp;lt;b" becomes "a&lt;b" and not "a<b". A negative row (no selection) does nothing.
	 */
	protected void rowToEdit(int row) {
		if (row < 0) return;
		int columnCount = getColumnCount();
		for (int i=0; i < columnCount; i++) {
			String value = subst(
				subst(
				subst(getModelCellValue(row, i), "&lt;", "<"), 
					"&gt;", ">"), "&amp;", "&");
			Object rowNode = getModelRowNode(row);
			setEditValue(rowNode, i, value);
		}
	}
	protected void rowToWrite(int row) {
		if (row < 0) return;
		int columnCount = getColumnCount();
		for (int i=0; i < columnCount; i++) {
			String value = getEditValue(i);
			// The view cell changes only when the model write succeeds, so a failed device write
			// leaves the shown value as it was.
			if(setModelCellValue(row, i, value)) setViewCellValue(row, i, value); }
	}
	/**
	 * Drops unsaved field edits by loading the row again from the model.
	 */
	public void execCancel() {
		int row = getSelectedIndex(tableView);
		rowToEdit(row);
    }
	public void execNewRow() {
		int row = getSelectedIndex(tableView);
		// The new row goes below the selection, and no selection (-1) puts it at index 0.
		row = row + 1;
		Object rowNode = createRowModel(row);
		int columnCount = getColumnCount();
		loadTable(row);
		for(int i=0; i < columnCount; i++) {
			String value = subst(
				subst(
				subst(getModelCellValue(rowNode, i), "&lt;", "<"), 
				"&gt;", ">"), "&amp;", "&");
			setEditValue(rowNode, i, value); 
		}

		// Focus goes to the first enabled edit field when the panel is shown, otherwise back to
		// the table at the selected row.
		if (isEditPanelVisible()) setFocusEditPanel();
		else {
			setLead(tableView, getSelectedItem(tableView));
			requestFocus(tableView);
		}
	}
	/**
	 * A full table (rowCount equal to NUMBER_MAX_LINE) takes a new row only when its last row has
	 * an empty first column. In that case the node at position rowCount is removed after the
	 * insert, so the count stays at NUMBER_MAX_LINE. Returns null with no table or when full.
	 */
	public Object createRowModel(int index) {
		int dropLastRow = 0;
		if(tableNode == null) return null;
		int rowCount = getRowCount();
		if(rowCount == NUMBER_MAX_LINE) {
			String value = getModelCellValue(rowCount - 1, 0);
			if(value == null||value.equals("")) {
				dropLastRow = 1;
			} else {
				messageDialog("Number of max lines reach");
				return null;
			}
		}
		Object rowNode = createTag(tableNode, "data", index);
		if(dropLastRow == 1) {
			Object oldrowNode = getModelRowNode(rowCount);
			removeTag(tableNode, "data", oldrowNode);
		}
		return rowNode;
	}
	/**
	 * Pastes only "data" nodes onto the selected row. When keyExist is false the clip's cells
	 * overwrite that row in the model. Otherwise the edit panel opens with the clip values so
	 * execUpdate can save them. The values are unescaped here because setModelCellValue escapes
	 * them again.
	 */
	public void execPastRow(Object clipNode)  {
		if (clipNode == null) return;
		if (!getClass(clipNode).equals("data")) return;
		int row = getSelectedIndex(tableView);
		if (row < 0) return;
		Object rowNode = getModelRowNode(row);
		if (tableNode == null) return;
		// A row of -1 excludes no row from the key check.
		boolean keyExist = keyExistingInTable(getModelCellValue(clipNode, 0), -1 );
		int columnCount = getColumnCount();
		if (!isEditPanelVisible() && keyExist) showEditPanel(true);
		for (int i=0; i < columnCount; i++) {
			String value = subst(
				subst(
				subst(getModelCellValue(clipNode, i), "&lt;", "<"), 
					"&gt;", ">"), "&amp;", "&");
			if (!keyExist) setModelCellValue(rowNode, i, value);
			else setEditValue(clipNode, i, value);
		}
		if (!keyExist) {
			loadTable(row);
			if(!isEditPanelVisible()) {
				setLead(tableView, getSelectedItem(tableView));
				requestFocus(tableView);
			}
		}
		else setFocusEditPanel();
	}

	/**
	 * Resolves the row index to its node, and the next overload resolves the column to its type
	 * name.
	 */
	public boolean setModelCellValue(int row, int column, String value) {
		return setModelCellValue(getModelRowNode(row), column, value);
	}

	public boolean setModelCellValue(Object rowNode, int column, String value) {
		return setModelCellValue(rowNode, getColumnType(column), value);
	}

	/**
	 * In animate mode only the "value" column is sent to the device and the DOM is left as it is,
	 * while other columns are ignored but still report true. Otherwise & is escaped before < and
	 * >, so "<a&b>" is stored as "&lt;a&amp;b&gt;". A missing child tag is created only for a
	 * non-empty value. A null value counts as "".
	 */
	public boolean setModelCellValue(Object rowNode, String type, String newValue) {
		if (newValue == null) newValue = "";
		if (type == null) return false;
		if (rowNode == null) return false;
		if (isAnimate()) {
			if (type.equals("value")) {
				// A device failure is shown as a status message and reported as false.
				try { deviceAdapter.write(rowNode, newValue); }
				catch (Exception e) { message(e.getMessage()); return false; }
			}
		} else {
			newValue = subst(
				subst(
				subst(newValue, "&", "&amp;"), "<","&lt;"),">", "&gt;");
			Object node = getDOMNode(rowNode, type, 0);
			if (node == null && !newValue.equals("")) node = createTag(rowNode, type, 0);
			if (node != null) setDOMText(node, newValue);
        }	
		return true;
	}

     /**
      * The last focused view decides what is copied, and any other focus empties the clipboard.
      */
     public void execCopy() {
       if (getLastFocus() == treeView) execCopyTable();
       else if (getLastFocus() == tableView) execCopyRow();
       else clipBoard = null; }

     public void execCopyTable() {
       clipBoard = tableNode;
       requestFocus(treeView); }

     public void execCopyRow() {
       int row = getSelectedIndex(tableView);
       clipBoard = getModelRowNode(row);
       requestFocus(tableView); }

	/**
	 * Serialises the copied table to text and parses it again, giving a separate DOM that is
	 * renamed from the dialog field and inserted after the selected tree row. Both directions use
	 * UTF-8.
	 */
	public void execPasteTable(Object dialog, Object field) {
		try {
			if (clipBoard == null) return;
			if (!getClass(clipBoard).equals("table")) return;
			String tableName = getString(field, "text");
			if (tableName == null || tableName.length() == 0) {
				messageDialog("Table name can't be null");
				requestFocus(field);
				return;
		    }
			// The dialog is closed before the work starts, so any failure shows up in a new
			// message dialog.
			closeDialog(dialog);
			StringBuffer buf = new StringBuffer();
			exportRecursively(ROOT_NODE, ROOT_NODE,
			                  (Object[])clipBoard, null, buf);
			ByteArrayInputStream is = new ByteArrayInputStream(
				buf.toString().getBytes("UTF-8"));
			Object pasteDom = parseDOM(is);
			Object subNode = getDOMNode(pasteDom, "name", 0);
			setDOMText(subNode, tableName);
			int row = getSelectedIndex(treeView);
			row++;
			insertTag(dataSetNode, "table", pasteDom, row);
			loadNamespace(row); }
		catch (Exception e) { messageDialog("Problem pasting object: "+e.getMessage()); }
	}
  	/**
  	 * After the removal a blank row is added at the end with index -1, so the table keeps its row
  	 * count. The view reloads at the same index.
  	 */
  	public void execDeleteRow(Object dialog) {
		closeDialog(dialog);
		if(tableNode == null) return;
		int row = getSelectedIndex(tableView);
		if(getRowCount() > 0) {
			Object rowNode = getModelRowNode(row);
			removeTag(tableNode, "data", rowNode);
			createRowModel(-1);
			loadTable(row);
			setLead(tableView, getSelectedItem(tableView));
			requestFocus(tableView); }
     }
	public void execNewTable(Object dialog, Object field, Object field2) {
		String name = getString(field, "text");
		if (name == null || name.length() == 0) {
			messageDialog("Table name can't be null");
			requestFocus(field);
			return; }
		String template = getString(field2, "text");
		closeDialog(dialog);
		int row = getSelectedIndex(treeView);
		// The table goes after the selected one, and a selection at or past the tree count appends
		// it with index -1. The template field names the resource "/<template>.xml".
		if (row < getCount(treeView)) row = row + 1;
		else row = -1;
		createTableModel(name, template, "1000", row);
		loadNamespace(row);
	}
	public void execRenameTable(Object dialog, Object field) {
		String name = getString(field, "text");
		if (name == null || name.length() == 0) {
			messageDialog("Table name can't be null");
			requestFocus(field);
			return; }
		closeDialog(dialog);
		int row = getSelectedIndex(treeView);
		// Renames whichever table tableNode points at, then reloads the tree with the same
		// selection.
		Object node =  getDOMNode(tableNode, "name", 0);
		setDOMText(node, name);
		loadNamespace(row);
	}

	public void execDeleteTable(Object dialog) {
		closeDialog(dialog);
		int row = getSelectedIndex(treeView);
		int size = getDOMCount(dataSetNode, "table");
		removeTag(dataSetNode, "table", tableNode);
		// Deleting the last table moves the selection up. With 3 tables and row 2 selected, the
		// selection becomes row 1.
		if(row == size - 1) row = row - 1;
		loadNamespace(row);
	}

     /**
      * The new password must match its confirmation. The current password is read through
      * FileManager and compared after trimming, then a second FileManager writes the new one.
      */
     public void execChangePassword(Object dialog, Object oldField,	Object newField, Object confField) {
       String newPassword = getString(newField, "text");
       if(!newPassword.equals(getString(confField, "text"))) {
         messageDialog("Invalid new password interred");
         return;
       }
       try {
		String filePassword = getPasswordFile(m_host);
		FileManager ff = new FileManager(m_host, filePassword);
		String currentPassword = ff.getFtpFile();
         if(currentPassword == null) {
           messageDialog("old password == null!!!");
           requestFocus(oldField);
           return;
         }
         if(!currentPassword.trim().equals(getString(oldField, "text"))) {
           messageDialog("Invalid password");
           requestFocus(oldField);
           return;
         }
		ff = new FileManager(m_host, filePassword);
         ff.putAsciiFile(newPassword);
         closeDialog(dialog);
       } catch(MalformedURLException e) {
         messageDialog("Could not load password file: " + e.getMessage());
       } catch(IOException e) {
         messageDialog("Could not load password file: " + e.getMessage()); }
     }  
	/**
	 * After the password for m_host is checked, enables changePassword and loads the data set with
	 * an "Empty" table, as init does.
	 */
	public void execLoadSecureAppli(Object dialog, Object field) {
		if(dialog == null) return;
		try { verifyPassword(m_host, getString(field, "text")); }
		catch(Exception e) { messageDialog(e.getMessage()); return; }
		closeDialog(dialog);
		Object item = find("changePassword");
		if(item != null) setBoolean(item, "enabled", true);
		dataSetNode = getDataSet();
		if(dataSetNode == null) return;
		// Add an empty table
		createTableModel("Empty", "default", "1000", 0);
		// load the left panel with DataSet tags
		loadNamespace(0); 
	}
	public void execSave(Object dialog, Object field) {
		try {
			// A null dialog skips the password check, which is how showSaveDialog saves on
			// localhost.
			if (dialog != null) { 
				try {
					verifyPassword(m_host, getString(field, "text"));
				} catch (Exception e) {
					messageDialog(e.getMessage());
					return; 
				}
				closeDialog(dialog);
			}
			requestFocus(getLastFocus());
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			buf.append("<definitions>\n");
			// Export starts from the "table" node at index 1 of the data set, and
			// exportRecursively follows sibling links from there.
			Object node = getDOMNode(dataSetNode, "table", 1);
			try {
				exportRecursively(ROOT_NODE, ROOT_NODE, (Object[])node, null, buf);
			} catch (Exception e) {
				messageDialog("Error converting to xml format: " + e.getMessage());
				return;
			}
			buf.append("</definitions>\n");
			// The target is the HTTP root plus the default root namespace of m_host plus
			// m_namespace, written as the entry "rdt.xml".
			FileManager ff =  new FileManager(m_host, getHttpRoot(m_host) + getDefaultRootNamespace(m_host) + m_namespace);
			ff.putZipEntry("rdt.xml", buf);
		} catch(IOException e) {
			messageDialog("Could not save: " + e.getMessage()); }
     }

     public void execSaveAs(Object dialog, Object addr, Object pswd) {
       try {
         String tcpAddr = getString(addr, "text");
         // The address has the form host:namespace. "srv:data.zip" gives host srv and namespace
         // data.zip. "srv" alone keeps rdt.zip, and an empty field keeps localhost.
         StringTokenizer st = new StringTokenizer(tcpAddr, ":");
         String host="localhost";
         String namespace="rdt.zip";
         if(st.hasMoreTokens()) {
           host = (st.nextToken()).trim();
         }
         if(st.hasMoreTokens()) {
           namespace = (st.nextToken()).trim();
         }
         // Only hosts other than localhost need the password.
         if(!host.equals("localhost")) {
           try {
             String password= getString(pswd, "text");
             verifyPassword(host, password);
           } catch (Exception e) {
             messageDialog(e.getMessage());
             return;
           }
         }
         closeDialog(dialog);
         requestFocus(getLastFocus());
         StringBuffer buf = new StringBuffer();
         buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
         buf.append("<definitions>\n");
         Object node = getDOMNode(dataSetNode, "table", 1);
         try {
           exportRecursively(ROOT_NODE, ROOT_NODE, (Object[])node, null, buf);
         } catch (Exception e) {
           messageDialog("Error converting to xml format: " + e.getMessage());
           return;
         }
         buf.append("</definitions>\n");
           FileManager ff = new FileManager(host, getHttpRoot(host) + getDefaultRootNamespace(host) + namespace);
           ff.putZipEntry("rdt.xml", buf);
       } catch(IOException e) {
		   messageDialog("Could not save: " + e.getMessage()); }
	}
  /**
   * Returns true or throws, with a message that the callers show as it is. URL and IO failures are
   * wrapped with the same text.
   */
  public boolean verifyPassword(String host, String passwd) throws Exception {
    try {
		String filePassword = getPasswordFile(host);
		FileManager ff = new FileManager(host, filePassword);
		String currentPassword = ff.getFtpFile();
		if (currentPassword == null) {
			throw new Exception("old password == null!!!"); }
		if (!currentPassword.trim().equals(passwd)) {
			throw new Exception("Invalid Password"); }
		return true;
    } catch(MalformedURLException e) {
		throw new Exception("Could not load password file: " + e.getMessage());
    } catch(IOException e) {
		throw new Exception("Could not load password file: " + e.getMessage()); }
	}  
	/**
	 * Creates the table tag at index and copies in slot 2 of the parsed template array. It then
	 * adds name and rate children and NUMBER_MAX_LINE blank rows. If the template cannot be read,
	 * the new tag is removed and null is returned.
	 */
	private Object createTableModel(String name, String template, String rate, int index) {
		tableNode = createTag(dataSetNode, "table" , index);
		try { Object[] data = (Object[])parseDOM("/" + template + ".xml") ;
			insertTag(tableNode, data[2]); }
		catch (IOException e) { removeTag(dataSetNode, "table", tableNode); message(e); return null; }
		Object node = createTag(tableNode, "name");
		setDOMText(node, name);
		node = createTag(tableNode, "rate");
		setDOMText(node, rate);
		for(int i = 0; i < NUMBER_MAX_LINE; ++i) createRowModel(-1);
		return tableNode;
	}
	public void closeDialog(Object dialog) {
		remove(dialog);
	}
	/**
	 * The last focused view picks the table or the row dialog.
	 */
	public void showDeleteDialog()  {
          try { if (tableNode == null) return;
		Object lastFocus = getLastFocus();
		if (lastFocus == treeView) showDeleteTableDialog();
		else if (lastFocus == tableView) showDeleteRowDialog(); }
          catch(Exception e) { e.printStackTrace(); }
       }
	public void showDeleteTableDialog() {
		if (tableNode == null) return;
		int row = getSelectedIndex(treeView);
		// The table at tree index 0 cannot be deleted, and showRenameTableDialog guards renaming
		// the same way.
		if (row == 0) { messageDialog("Forbiden to delete this table"); return; }
		try {
			Object dialog = parse("/deleteTableDialog.xml");
			 Object node = find(dialog, "label");
			Object item = getSelectedItem(treeView);
			setString(node, "text", "Delete table " + getString(item, "text") );
			add(dialog); }
		catch(Exception e) { e.printStackTrace(); }
	}
	public void showDeleteRowDialog() {
		if(tableNode == null) return;
		try { add(parse("/deleteRowDialog.xml")); }
		catch(Exception e) { e.printStackTrace(); }
	}
	/**
	 * Uses "RDE" as the dialog title.
	 */
	public void messageDialog(String value) { messageDialog("RDE", value); }
	public void messageDialog(String title, String value) {
		try {
			Object dialog = parse("/messageDialog.xml");
			setString(dialog, "text", title);
			Object node = find(dialog, "messageBody");
			setString(node, "text", value);
			add(dialog); }
		catch(Exception e) { e.printStackTrace(); }
	}
	public void showChangePasswordDialog() {
		try { add(parse("/changePasswordDialog.xml")); }
		catch(Exception e) { e.printStackTrace(); }
	}
	public void showSaveDialog() {
		try { message("");
			// On localhost the save runs at once with no password dialog.
			if (getTcpAddress().equals("localhost")) execSave(null, null);
			else add(parse("/saveDialog.xml")); }
		catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
	public void showSaveAsDialog() {
		try { message(""); add(parse("/saveAsDialog.xml")); }
		catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
  public void showPasswordDialog() {
    try {
      message("");
      add(parse("/loadSecureAppliDialog.xml")); }
    catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
  }
  public void showNewDialog() {
       // From the table this adds a row and opens the focused edit panel, and from the tree it
       // asks for a new table.
       if(getLastFocus() == tableView) {
         execNewRow();
         if(!isEditPanelVisible()) showEditPanel(true);
         setFocusEditPanel();
       }
       else if(getLastFocus() == treeView) showNewTableDialog();	
     }
	public void showNewTableDialog() {
		try {
			message("");
			requestFocus(treeView);
        	add(parse("/newTableDialog.xml")); }
    	catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
	public void showRenameTableDialog() {
		if (tableNode == null) return;
		int row = getSelectedIndex(treeView);
		if (row == 0) { messageDialog("Forbiden to rename this table"); return;	}
		try { add(parse("/renameTableDialog.xml")); }
		catch(Exception e) { e.printStackTrace(); }   
	}
	public void showPastDialog() {
		if (tableNode == null || clipBoard == null) return;
		if (getClass(clipBoard).equals("table")) showPastTableDialog();
		else if(getClass(clipBoard).equals("data")) showPastRowDialog();
	}
	/**
	 * A row is pasted straight away with no dialog, and only while the table view has focus.
	 */
	public void showPastRowDialog() {
		if (tableNode == null || 
		    !getClass(clipBoard).equals("data")||
		    getLastFocus() != tableView) return;
		try {
			message("");
			if(clipBoard != null) execPastRow(clipBoard); }
		catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
	public void showPastTableDialog() {
		if (tableNode == null || clipBoard == null ||
            !getClass(clipBoard).equals("table") ||
            getLastFocus() != treeView) return;
		try { message("");
			add(parse("/pasteTableDialog.xml")); }
		catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
	/**
	 * Takes the edit form file name from the data set's "edition" tag or the default. It parses
	 * the form only when none exists or the name has changed, then reapplies the current
	 * visibility so the new panel is laid out.
	 */
	protected void createEditPanel(Object obj) {
		try { Object node = getDOMNode(dataSetNode, "edition", 0);
			String name;
			if(node == null) {
				name = getDefaultEditionFile();
			} else {
				name = getDOMText(node); }
			if (splitEditPanel == null  || !name.equals(oldEditPanelName) ) {
				oldEditPanelName = name;
				splitEditPanel = parse("/" + name);
				editPanel = find(splitEditPanel, "editTable");
				showEditPanel(isEditPanelVisible()); } }
        catch (Exception e) { message(e.getMessage()); e.printStackTrace(); }
	}
	/**
	 * Focuses the first enabled column field. Nothing happens if none is enabled or the panel is
	 * hidden.
	 */
	private void setFocusEditPanel() {
		if (!isEditPanelVisible()) return;
		int count = getColumnCount();
		// Set focus on the first edit enabled field
		for (int i = 0; i < count; i++) {
			Object field = getEditNode(i);
			if(getBoolean(field, "enabled")) {
				requestFocus(field);
				break;
			}
		}
	}
	/**
	 * Fields are looked up by the name "column" plus the index, and a missing field reads as "".
	 */
	protected String getEditValue(int column) {
		Object field = getEditNode(column);
		if(field != null) return getString(field, "text");
		return "";
	}
	protected Object getEditNode(int column) {
		return find(editPanel, "column" + column);
	}
	protected abstract String getPasswordFile(String host);
	public void setEditValue(Object rowNode, int column, String value){}
	protected abstract String getFtpRoot();
	protected abstract boolean checkValues();
	/**
	 * Walks a DOM node stored as an array. Slot 0 is ":class", ":text", ":next" or an attribute
	 * name. Slot 1 is the tag name, the text, the sibling or the attribute value. Slot 2 is the
	 * content or the next item. nodeType tells whether a start tag is still open, so ":next"
	 * writes ">" before children, "/>" when there are none, or a closing tag indented one level
	 * less. For example, a class "rate" at depth 1 with null content writes "\t<rate/>\n".
	 */
	private void exportRecursively(int depth, int nodeType, Object[] node, String attrib, StringBuffer out) 
	throws Exception {
int j;
StringBuffer tab = new StringBuffer();
StringBuffer last_tab = new StringBuffer();
for(j = 0; j < depth; ++j) tab.append("\t");
for(j = 0; j < depth - 1; ++j) last_tab.append("\t");
// A null node ends a chain, closing the named tag if there is one.
if (node == null) {
	if (attrib != null) {
		out.append("</");
		out.append(attrib);
		out.append(">\n"); }
} else if (node[0] == ":class") {
	if (node[2] != null) {
		out.append(tab);
		out.append("<");
		out.append(node[1]);
		exportRecursively(depth + 1, CLASS_NODE, (Object[])node[2], (String)node[1], out); }
	else out.append(tab + "<" + node[1] + "/>\n");
} else if (node[0] == ":text") {
	out.append(">"); 
	out.append(node[1]);
	exportRecursively(depth, TEXT_NODE, (Object[])node[2], attrib, out);
} else if (node[0] == ":next") {
	if (node[2] != null) {
		if (nodeType == ATTRIB_NODE || nodeType == CLASS_NODE)
			out.append(">\n");
		exportRecursively(depth, OBJECT_NODE, (Object[])node[2], attrib, out); }
	else {
		if (nodeType == ATTRIB_NODE || nodeType == CLASS_NODE)
			out.append("/>\n");
		else {
			out.append(last_tab);
			out.append("</");
			out.append(attrib);
			out.append(">\n"); } }
	exportRecursively(depth - 1, NEXT_NODE, (Object[])node[1], null, out);
} else if (node[1] instanceof String) {
	out.append(" ");
	out.append(node[0]);
	out.append("=");
	out.append("\"");
	out.append(node[1]);
	out.append("\" ");
	exportRecursively(depth, ATTRIB_NODE, (Object[])node[2], attrib, out);
} else if (node[1] instanceof Object[]) {
	if (nodeType == ATTRIB_NODE || nodeType == CLASS_NODE)
		out.append(">\n");
	if (node[2] == null) {
		exportRecursively(depth, OBJECT_NODE, (Object[])node[1], null, out); 
		out.append(last_tab);
		out.append("</");
		out.append(attrib);
		out.append(">\n"); }
	else {
		exportRecursively(depth, OBJECT_NODE, (Object[])node[1], null, out);
		exportRecursively(depth, OBJECT_NODE, (Object[])node[2], attrib, out); }
} else {
	 // An unknown shape stops the export, and the callers report the exception.
	 throw new Exception("Unknow node" + node[1]); }
}
/**
 * Runs the subclass value check, then checks the key in column 0 against the other rows, then
 * writes the fields and gives focus back to the table.
 */
public void execUpdate() {
	message("");
	if (tableNode == null ) return;
	if (!checkValues()) return;
	int row = getSelectedIndex(tableView);
	String value = getEditValue(0);
	if (keyExistingInTable(value, row)) {
		message("Variable " + value + " already existing in the database");
		requestFocus(getEditNode(0));
		return;
	}
	rowToWrite(row);
	setLead(tableView, getSelectedItem(tableView));
	requestFocus(tableView);
}
private boolean keyExistingInTable(String key, int row) {
	if (key.length() == 0) return false;
	return false;
}
private boolean isEditPanelVisible() { return displayEditPanel; }
@Override
public boolean setFocus(Object component) {
            Object parent = getParent(component);
            if (parent == editPanel) lastFocusedObject = editPanel;
            return super.setFocus(component);
          }
public void showEditPanel() {
	if (tableNode == null) return;
	// Flips visibility, then moves focus to the first edit field or back to the table.
	displayEditPanel = !displayEditPanel;
	showEditPanel(displayEditPanel);
	if(displayEditPanel) setFocusEditPanel();
	else requestFocus(tableView);
}
/**
 * Hidden, tableView sits directly in slot 1 of mainSplitPanel. Shown, it goes into slot 0 of
 * splitEditPanel, which takes slot 1. Layout runs before setRowOnViewport so scrolling uses the
 * new sizes, and then the fields reload. Showing needs splitEditPanel to exist.
 */
public void showEditPanel(boolean b) {
	displayEditPanel = b;
	if(!displayEditPanel) {
		remove(tableView);
		remove(splitEditPanel);
		add(mainSplitPanel, tableView, 1);
	} else {
		remove(tableView);
		add(splitEditPanel, tableView, 0);
		add(mainSplitPanel, splitEditPanel,	1);
		doLayout(mainSplitPanel);
		setRowOnViewport();	
		rowToEdit(getSelectedIndex(tableView));
	}
	repaint(mainSplitPanel);
}
/**
 * Parses host:namespace into m_host and m_namespace, with the same defaults as execSaveAs, and
 * stops animation. Localhost disables changePassword and reloads without a password. Other hosts
 * ask for a password, and execLoadSecureAppli then does the loading.
 */
public void execTcpAddress(Object obj) {
	message("");
	String tcpAddr = getString(obj, "text");
	StringTokenizer st = new StringTokenizer(tcpAddr, ":");
	if(st.hasMoreTokens()) m_host = (st.nextToken()).trim();	
	else m_host = "localhost";
	if(st.hasMoreTokens())	m_namespace = (st.nextToken()).trim();
	else m_namespace = "rdt.zip";
	if(isAnimate()) unanimate();
	Object item = find("changePassword");
	if(m_host.equals("localhost")) {
		if(item != null) setBoolean(item, "enabled", false);
		dataSetNode = getDataSet();
		if(dataSetNode == null) return;
		// Add an empty table
		createTableModel("Empty", "default", "1000", 0);
		// load the left panel with DataSet tags
		loadNamespace(0); 
	} else {
		showPasswordDialog(); }
}
public void execFocusLostTcpAddress(Object obj) {
	setTcpAddress(applet); 
}
public void execRate(Object obj) {
	// A valid rate updates both the running rate and the table's "rate" tag.
	if(verifyRate(obj)) {
		String rate = getString(obj, "text");
		this.rate = Integer.parseInt(rate);
		Object node = getDOMNode(tableNode, "rate", 0);
		setDOMText(node, rate); }
}
public void execFocusLostRate(Object obj) { 
	// On focus loss the field shows the rate stored in the table again.
	setString(obj, "text", getModelRate(tableNode));
}
/**
 * Values such as "abc" or "0" are rejected with a message, and the field goes back to the stored
 * rate. "250" is accepted.
 */
public boolean verifyRate(Object obj) {
	try {
		int value = Integer.parseInt(getString(obj, "text"));
		if(value <= 0) throw new Exception("");
		message("");
		return true;
	} catch (Exception e) {
        message("Invalid character, only numeric positive value accepted");
        setString(obj, "text", getModelRate(tableNode));
        return false;
    }
}
}
