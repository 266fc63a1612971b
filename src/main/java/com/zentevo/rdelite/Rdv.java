/*
 * Builds a table viewer on the Thinlet toolkit: init lays out the UI from /rdv.xml, then reads
 * rdt.xml from a zip on the host and shows each of its table elements as a tree node. Selecting a
 * node runs loadTable, which creates the device adapter named by the table's device element,
 * builds the column header from a header file, fills one view row per data element and selects a
 * row. The adapter receives this object as both model and view and calls back into the accessors
 * below to read model cells and write view cells. Static row caches are shared by all instances
 * and are reset on every reload. Subclasses supply the root namespace and HTTP root, and may
 * override the edit-panel, row-edit and model-setter hooks.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import thinlet.ext.Thinlet;

public abstract class Rdv extends Thinlet implements IView, ITableModel {

	//--------------	Members

    
    // Actions
	protected Object dataSetNode		= null;
	/**
	 * UI header component parsed from the header file; buildHeader reuses it while the header path
	 * equals oldDataBinding, and clearPanels nulls it.
	 */
	protected Object header				= null;
	/**
	 * Set only to tableView or treeView by setFocus; animateUnanimate gives focus back to it.
	 */
	protected Object lastFocusedObject	= null;
	protected Object tableView			= null;
	/**
	 * The currently selected table element; getRowCount, getModelRowNode and the rate lookup all
	 * read it, so loadTable must set it first.
	 */
	protected Object tableNode			= null;
	/**
	 * DOM form of the same header file; column count, names and types come from its column
	 * children, so it must be set before any column accessor runs.
	 */
	protected Object headerNode			= null;
	protected Object treeView			= null;
	protected Object mainSplitPanel		= null;
	protected Object statusPanel		= null;					// message panel
	protected Object messageObject		= null;					// message object
	protected Object toolBar			= null;
	protected Object statObject1		= null;					// stat 1 object
	protected Object statObject2		= null;					// stat 2 object
	protected Object statObject3		= null;					// stat 3 object

	/**
	 * Adapter class name used last; the current instance is reused when the next table names the
	 * same class.
	 */
	private String oldDeviceAdapter		= "";					// old device adapter loaded
	private String oldDataBinding		= "";					// old data binding loaded

	
	
	
	// Adapters
	protected DeviceAdapter deviceAdapter	= null;				// adapter dynamically
	// instantiated

	// Animation
	protected Image unanimGif		= null;
	protected Image animGif			= null;

    // Configuration
	protected Applet applet			= null;
	protected Object tcpAddress		= null;
	/**
	 * Refresh rate, replaced in loadTable by the table's rate element parsed as an int; 500 until
	 * a table loads.
	 */
	protected int rate				= 500;

	protected String m_host;
	/**
	 * Appended to the subclass root namespace to give the zip path read by getDataSet.
	 */
	protected String m_namespace = "rdt.zip";						// default namespace

	// Cache values
	public static int lastAccessedViewRow	= -1;
	public static Object lastAccessedViewRowNode = null;
	public static int lastAccessedModelRow	= -1;
	public static Object lastAccessedModelRowNode = null;

	//--------------	Init

	public Rdv() {}

	public Rdv(Applet applet) {
		this.applet = applet;
	}

	/**
	 * The host must be set before getDataSet, which returns null only for a null or empty host; in
	 * that case nothing further is loaded.
	 */
	public void init() {

		if (applet != null) {
			m_host = applet.getDocumentBase().getHost();
		} else {
			m_host = "localhost";
		}
		initUI("/rdv.xml");
		dataSetNode = getDataSet();
		if (dataSetNode == null)
			return;

		loadNamespace(0);

	}

	protected void initUI(String rdexml) {

		// Load UI
		try {
			// A layout parse error is printed and the method continues with the lookups below.
			add(parse(rdexml));
		} catch (Exception ex1) {
			System.out.println(ex1.getMessage());
			ex1.printStackTrace();
		}
		try {
			treeView = find("treeView");
			toolBar = find("toolbar");
			mainSplitPanel = find("mainSplitPanel");
			tableView = find(mainSplitPanel, "tableView");
			statusPanel = find("statusPanel");
			statObject1 = find(statusPanel, "stat1");
			statObject2 = find(statusPanel, "stat2");
			statObject3 = find(statusPanel, "stat3");
			messageObject = find(statusPanel, "message");
			tcpAddress = find("tcpAddress");
			unanimGif = this.getIcon("/unanim.gif", false);
			animGif = this.getIcon("/anim.gif");

            if (applet != null) {
                this.appletTheme();
            } else {
                this.xpTheme();
            }
			// Set default for application case		
			if (applet != null) {
				this.setBoolean(toolBar, "border", true);
				this.setBoolean(find("statusPanel"), "border", true);
				this.setBoolean(tcpAddress, "editable", false);
			} else {
				// In application mode host and namespace are forced back to localhost and the
				// default zip, and changePassword, if present, is disabled.
				m_host = "localhost";
				m_namespace = "rdt.zip";
				Object changePassword = find("changePassword");
				if (changePassword != null)
					this.setBoolean(changePassword, "enabled", false);

			}

			// Display second tcpAddress textfield
			this.setTcpAddress(applet);

		} catch (Exception e) {
			message(e);
		}

	}

	//-------------- Data Set

	protected Object getDataSet() {

        // A load or parse error is shown in the status line and an empty definitions root is
        // returned instead, so the tree simply shows no tables.
        Object dataSetNode = null;

        InputStream in = null;
        try {  
            if (m_host != null && m_host.length() != 0) {
				in = new FileManager(m_host,getDefaultRootNamespace(m_host)+m_namespace).getZipEntry("rdt.xml");
                dataSetNode = parseDOM(in);
            }else {
                return null;
            }
        } catch (Exception ex) {
            message(ex);
        } finally {
            try {
                // Runs whether parsing succeeded or failed, so the zip entry stream is closed in
                // both cases.
                if (in != null) in.close();
            } catch (Exception ex) { 
            	message("Error closing file:"+ex.getMessage());
            }
        }

		if (dataSetNode == null) {
			dataSetNode = createTag(null, "definitions");
		}

		return dataSetNode;

	}

	// Reload namespace

    protected void loadNamespace(int tabindex) {

		Object tableNode, item;
		int tables;

		try {
			// Clearing panels also stops a running adapter, and clearing caches drops row nodes of
			// the old dataset.
			removeAll(treeView);
			clearPanels();
			clearDataCache();

			// Connect
			if (dataSetNode == null) {
				dataSetNode = getDataSet();
			}

			// Load trees
			tables = this.getDOMCount(dataSetNode, "table");
			// With no table elements the tree stays empty and no table is loaded.
			if (tables == 0)
				return;

			for (int i = 0; i < tables; i++) {

				// Retrieve model node for table component
				tableNode = this.getDOMNode(dataSetNode, "table", i);

				// tableNode is reused for the name child; only its text is needed for the tree
				// label.
				tableNode = getDOMNode(tableNode, "name", 0);
				// Create node
				Object node = create("node");
				setString(node,"text",getDOMText(tableNode));
				add(treeView, node);
			}

			// Select default entry
			if (tabindex == -1)
				tabindex = tables - 1;
			// tabindex -1 picks the last table. loadTable reads the selected tree index, so the
			// table shown follows the node selected here, with row 0 selected.
			item = getItem(treeView, tabindex);
			if (item != null) {
				selectItem(treeView, item, true);
				this.loadTable(0);
				setLead(treeView, item);
				this.requestFocus(treeView);

			}

		} catch (Exception e) {
			message(e);
		}

	}

	//-------------- Tree event

	public void rowSelected() {
		this.message("");
	}

	//-------------- Clean 

	protected void clearPanels() {

		remove(header);
		removeAll(tableView);
		removeAll(header);
		header = null;
		headerNode = null;
		unanimate();

	}

	//-------------- Load table

	protected void loadTable(int row) {
		

		try {

			clearDataCache();
			unanimate();

			// Order matters: adapter, then header (which sets headerNode for getColumnCount), then
			// rows, selection and scroll. Row -1 passes this check but selectRow ignores
			// negatives, so no row is selected; below -1 only a message is shown.
			if (row >= -1) {

				// Retrieve model node for table component
				tableNode = getDOMNode(dataSetNode, "table", getSelectedIndex(treeView));
				if (tableNode == null)
					return;

				// Create or retrieve device adapter
				createDeviceAdapter(tableNode);

				// Build table header
				buildHeader(tableNode);

				// Build edit panel 
				this.createEditPanel(tableNode);

				// Build table view

				this.createRowInTableView();

				selectRow(row);

				// Scroll to selected line
				setRowOnViewport();

				// Layout table
				repaint(mainSplitPanel);

				Object rateField = find("rateField");
				// A missing or non-numeric rate element throws here and is caught below as a
				// message, after the table has already been built.
				this.rate = Integer.parseInt(this.getModelRate(tableNode));
				setString(rateField, "text", getModelRate(tableNode));

			} else {

				message("bad tree index " + row);
			}

		} catch (Exception e) {
			message(e);
		}

	}

	// Create edit panel

	protected void createEditPanel(Object tableNode) {
	}

	// Select row

	private void selectRow(int row) {

		// Rows past the end clamp to the last row; e.g. row 7 with 5 rows selects row 4. With no
		// rows nothing is selected.
		int length = this.getRowCount();
		if (row >= length)
			row = length - 1;
		if (row >= 0) {
			int oldrow = getSelectedIndex(tableView);
			if (oldrow != row) {
				// The old selection is cleared first so only one row stays selected; rowToEdit is
				// still called when the row was already selected.
				if (oldrow >= 0)
					selectItem(tableView, getItem(tableView, oldrow), false);
				selectItem(tableView, getItem(tableView, row), true);
			}
			this.rowToEdit(row);
		}

	}

	// Create table view

	protected void rowToEdit(int row) {
	}

	private void createRowInTableView() {

		Object   rowNode, cellNode, modelCellNode;
		
		// One view row per data element and one cell per header column; each cell shows the text
		// of the row's child element named by that column's name attribute.
		int col 	= this.getColumnCount();
		int rowMax 	= this.getRowCount();

		for (int row = 0; row < rowMax; row++) {
			rowNode = this.getModelRowNode(row);
			// Create view row
			rowNode = create("row");

			for (int i = 0; i < col; i++) {

				// Retrieve model node
				modelCellNode=this.getModelCellNode(row, i);
				
				// Create view cell
				cellNode = createCell(row, i);

				// set value
				String cellValue="";
				// A row without that child element gets an empty cell.
				if (modelCellNode != null) {
					cellValue = getDOMText(modelCellNode);
					cellValue = subst(cellValue, "&lt;", "<");
					cellValue = subst(cellValue, "&gt;", ">");
					// &amp; is decoded last, so text such as &amp;lt; becomes &lt; and not <.
					cellValue = subst(cellValue, "&amp;", "&");
				}
				setString(cellNode, "text", cellValue);
				
				// Add cell to row
				add(rowNode, cellNode);
			}

			// Add row to table
			add(tableView, rowNode);
			
		}

	}

	// Animate edit panel

	protected void animateEditPanel() {

	}

	// Create cell

	private Object createCell(int row, int col) {
		Object cell = create("cell");
		// Gives each cell a distinct name, e.g. cell2_3 for row 2, column 3.
		setString(cell,"name","cell"+row+"_"+col);
		return cell;
	}

	// Accessors for DeviceAdapter : Class ViewWrapper
	// ---- Setters set the view cell value
      
	public String getViewCellValue(int row, int col) {
		// Reading several columns of the same row looks up the row item only once; col indexes the
		// cells within that row.
		if (lastAccessedViewRow != row) {
			lastAccessedViewRow = row;
			lastAccessedViewRowNode = getItem(tableView, row);
		}
        Object rowNode = lastAccessedViewRowNode;
		Object cellNode = getItem(rowNode,col);
		return getString(cellNode, "text");
	}

	public void setViewCellValue(int row, int col, String value) {

		// Shares the view-row cache with getViewCellValue.
		if (lastAccessedViewRow != row) {
			lastAccessedViewRow = row;
			lastAccessedViewRowNode = getItem(tableView, row);
		}        
        Object rowNode = lastAccessedViewRowNode;
		Object cellNode = getItem(rowNode,col);
		setString(cellNode, "text", value);
	}

	public void displayStats(String currentTime,String minTime,String maxTime) {
		setString(statObject1, "text", currentTime);
		setString(statObject2, "text", minTime);
		setString(statObject3, "text", maxTime);
	}

	// ---- Accessors for DeviceAdapter : Class ModelWrapper
	// ---- Getters get the model cell value

	public Object   getModelRowNode(int row) {

		// Row index picks the row-th data child of tableNode; the cache is keyed by index only, so
		// it is valid only until the table changes.
		if (lastAccessedModelRow != row) {
			lastAccessedModelRow = row;
			lastAccessedModelRowNode = this.getDOMNode(tableNode,"data",row);
		}
		return lastAccessedModelRowNode;
	}

	private Object  getModelCellNode(int row,int col) {
		
		// The column's name attribute is the element name looked up inside the row.
		String cellType=getColumnType(col);
		Object rowNode=getModelRowNode(row);
		return getDOMNode(rowNode,cellType,0);

	}	
	
	// Retrieve the text of the data value in a data xml file
	public String getModelCellValue(int row,int col) {		
		return getModelCellValue(getModelRowNode(row),col);	
	}
	
	public String getModelCellValue(Object rowNode,int col) {		
		return getModelCellValue(rowNode,getColumnType(col));
	}
	
	public String getModelCellValue(Object rowNode,String cellType) {
		Object cellNode=getDOMNode(rowNode,cellType,0);
		// A missing cell and null text both give "", so callers never receive null.
		if (cellNode == null) {
			return "";
		}
		String value=getDOMText(cellNode);
		if (value==null)
			return "";
		return value;
	}	
	
	public Object getColumnNode(int col) {
		Object columnNode=this.getDOMNode(headerNode, "column", col); 
		return columnNode;
	}
	
	/* Retrieve the text of the column node */
    
	public String getColumnName(int col) {
		// Display text comes from the text attribute, while getColumnType returns the name
		// attribute used as the element name.
		return getDOMAttribute(getColumnNode(col), "text");
	}

	public String getColumnType(int col) {
		return getDOMAttribute(getColumnNode(col), "name");
	}

	public int getColumnCount() {
		return getDOMCount(headerNode, "column");
	}

	public int getNumberColumnValue() {
		return this.getNumberColumnName("value");
	}

	// Retrieve the column node of the colName column. Use the <header> xml
	// file to find column node whitout hardcoing column number.
	// This method allow you to change easily the position of the value column
	// in the <header> xml file.

	public int getNumberColumnName(String colName) {

		// Linear search; the first column whose name attribute matches wins, -1 if none. E.g.
		// columns id, value, unit: "value" returns 1.
		int nbrColumn, col;

		nbrColumn = this.getColumnCount();

		for (col = 0; col < nbrColumn; col++) {

			String columnName = this.getColumnType(col);
			if (columnName.equals(colName)) {
				return col;
			}

		}
		return -1;

	}

	// Number of row in the tab
	public int getRowCount() {
		return getDOMCount(tableNode, "data");
	}

	//-------------- Build table header

	private void buildHeader(Object tableNode) {

		try {
			// Retrieve header name
			String path = this.getDOMText(tableNode, "header");
			// Without a header element the default dataheader.xml is used; the path is read as a
			// resource below the root.
			if (path == null) {
				path = this.getDefaultHeaderFile();
			}

			// Instanciate header
			if (header != null && path.equals(oldDataBinding)) {
				// Same path and a header already exists: the component is re-added to the emptied
				// table instead of being parsed again.
				removeAll(tableView);
				add(tableView, header);

			} else {
				// create header
				clearPanels();
				// Parsed twice: once as a UI component to display and once as a DOM tree for the
				// column metadata.
				header = parse("/" + path);
				headerNode = parseDOM("/" + path);
				oldDataBinding = path;
				add(tableView, header);
			}
		} catch (IOException e) {
			message(e);
		}

	}

	//-------------- Create device adapter

	private DeviceAdapter createDeviceAdapter(Object tableNode) {

		try {

			// Retrieve device name
			String da = this.getDOMText(this.getDOMNode(tableNode, "device", 0));
			if (da == null) {
				throw new Exception("missing device class declaration in <device> tag");

			}

			// Stop previous device adapter

			if (this.deviceAdapter != null) {
				// A running adapter is always stopped before the switch, even when the same
				// adapter is kept.
				this.deviceAdapter.stop();
			}

			// Instanciate device adapter and call set model/view on it.

			if ((deviceAdapter == null) || (!da.equals(oldDeviceAdapter))) {

				if (deviceAdapter != null) {
					deviceAdapter.dispose();
				}
                // Instanciate an RdeModbusadapter in case of error
                try {
                     // If the named class cannot be loaded or instantiated, a fixed fallback
                     // adapter class is created instead.
                     deviceAdapter = (DeviceAdapter) Class.forName(da).newInstance();
                } catch (Exception ex) {
                     deviceAdapter = (DeviceAdapter) Class.forName("com.zentevo.etg.RdeModbusAdapter").newInstance();
                }
				deviceAdapter.setModel(this);
				deviceAdapter.setView(this);
			}

			// Recorded even when the fallback was used, so the same name keeps reusing that
			// instance.
			oldDeviceAdapter = da;
			return deviceAdapter;

		} catch (Exception e) {
			message(e);
			return null;
		}

	}

	// ------------- Model Rate

	protected String getModelRate(Object tableNode) {
		return getDOMText(this.getDOMNode(tableNode, "rate", 0));
	}

	private Object getModelTableNode() {
		return this.tableNode;
	}

	//-------------- Set methods

	public boolean setModelCellValue(int row, int col, String value) {
		// Model setters change nothing and report false; subclasses override them to write back.
		return false;
	}

	public boolean setModelCellValue(Object rowNode, int col, String value) {
		return false;
	}

	public boolean setModelCellValue(Object rowNode, String cellType, String value) {
		return false;
	}

	//--------------- Messages

	public void message(Exception e) {
		// Shows only the exception message in the status line; the full trace goes to standard
		// error.
		setString(messageObject, "text", e.getMessage());
		e.printStackTrace();
	}

	public void message(String m) {
		setString(messageObject, "text", m);
	}

	//--------------- Theme


	protected void xpTheme() {
        // Both themes are identical: xpTheme delegates to the applet theme.
        this.appletTheme();
    }

	protected void appletTheme() {
		setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		setColors(0xdaefff, 0x000000, 0xffffff, 0x909090, 0xb0b0b0, 0xededed, 0xc7c5b2, 0xe68b2c, 0xffffcc);
	}

	//--------------- Animate 

	public void animateUnanimate() {

		// No table node. Return.
		if (tableNode == null)
			return;
		// Toggles the adapter: running means stop, otherwise start; does nothing before a table is
		// loaded.
		message("");
		this.requestFocus(this.getLastFocus());
		//	Animate or UnAnimate edit panel
		if ((this.deviceAdapter != null) && (deviceAdapter.isStarted()))
			unanimate();
		else
			animate();
        // Animate edit panel
		animateEditPanel();
	}

	private void animate() {
		try {
			// If start throws, the buttons keep their state and only the message is shown.
			deviceAdapter.start();
			this.setBoolean(find("unanimate"), "visible", true);
			this.setBoolean(find("animate"), "visible", false);
		} catch (Exception e) {
			this.message(e.getMessage());
		}
	}

	protected void unanimate() {
		if (this.deviceAdapter != null) {
			deviceAdapter.stop();
		}
		// Swaps the two toolbar buttons so only the one matching the new state is visible.
		this.setBoolean(this.find("unanimate"), "visible", false);
		this.setBoolean(this.find("animate"), "visible", true);

	}

	public boolean isAnimate() {
		if (deviceAdapter != null)
			return deviceAdapter.isStarted();
		else
			return false;
	}

	//--------------	Accessors

	// HttpRoot

	protected abstract String getHttpRoot(String host);

	// TcpHost

	public String getTcpAddress() {
		// Returns the host only, without the namespace shown in the address field.
		return m_host;
	}
	// Namespace
	
	protected abstract String getDefaultRootNamespace(String host);

	protected String getDefaultEditionFile() {
		return "editionTable.xml";
	}

	protected String getDefaultHeaderFile() {
		return "dataheader.xml";
	}

	// Rate

	public int getRate() {
		return this.rate;
	}

	// Last view access

	protected Object getLastFocus() {
		return this.lastFocusedObject;
	}

	public boolean setFocus(Object c) {
		// Only the tree and table are remembered, so focus returns to one of them after toggling
		// animation.
		if ((c == this.tableView) || (c == this.treeView))
			lastFocusedObject = c;
		return super.setFocus(c);
	}

	// Trees

	public void treeNodeSelected() {
		this.message("");
		// Loads the newly selected table with its first row selected.
		this.loadTable(0);
		this.requestFocus(treeView);
	}

	//-------------- NumberField

	protected static String subst(String string, String search, String replace) {

		// Replaces each non-overlapping match left to right; e.g. "a&lt;b&lt;" with "&lt;" → "<"
		// gives "a<b<". Null input gives "".
		StringBuffer buffer = new StringBuffer();
		if (string != null) {

			int index = 0;
			int prev = index;
			int len = search.length();

			while (index > -1) {
				index = string.indexOf(search, prev);
				if (index > -1) {
					buffer.append(string.substring(prev, index));
					buffer.append(replace);
					prev = index + len;
				}
			}
			buffer.append(string.substring(prev, string.length()));

		}
		return buffer.toString();
	}

	// The Num test
	protected boolean numTest(String value) {

		// True when the type string contains int, float or double anywhere, so "uint16" also
		// matches; null gives false.
		boolean ok = false;
		if (value == null) {
			return ok;
		}

		// INT TEST
		if (value.indexOf("int") != -1) {

			ok = true;
		}

		// FLOAT TEST
		else
			if (value.indexOf("float") != -1) {

				ok = true;
			}
			// DOUBLE TEST
			else
				if (value.indexOf("double") != -1) {

					ok = true;

				}
		return ok;

	}

	//-------------- Clean cache

	private void clearDataCache() {
		lastAccessedViewRow	= -1;
		lastAccessedViewRowNode = null;
		lastAccessedModelRow= -1;
		lastAccessedModelRowNode = null;
	}

	//-------------- Set tcp address

	protected void setTcpAddress(Applet applet) {

		// The applet shows the host only; the application shows host and namespace, e.g.
		// "localhost:rdt.zip".
		if (applet != null) {
			m_host = applet.getDocumentBase().getHost();
			if (tcpAddress == null) {
				System.out.println("missing tcpAddress identifier in rde.xml");
				return;
			}
			setString(tcpAddress, "text", m_host);
		} else {
			setString(tcpAddress, "text", m_host + ":" + m_namespace);
		}

	}

	protected void setRowOnViewport() {

		// Layout runs first so the selected row has bounds; with no selected row or no bounds
		// nothing scrolls.
		doLayout(tableView);
		Rectangle rect = this.getRectangle(this.getSelectedItem(this.tableView), "bounds");
		if (rect == null)
			return;
		int x = rect.x;
		int y = rect.y;
		scrollToVisible(tableView, x, y, 0, rect.height);

	}

	//-------------- Destroy Rdv

	public boolean destroy() {
		// The adapter is disposed before the toolkit's own destroy runs.
		if (deviceAdapter != null)
			deviceAdapter.dispose();
		return super.destroy();

	}

}
