package com.zentevo.rdelite;

/**
 * Table model seen by a device adapter: the rows of the selected table and its settings.
 */
public interface ITableModel {

	public String getTcpAddress();

	public int getRate();

	public int getRowCount();

	public int getColumnCount();

	public int getNumberColumnValue();

	/**
	 * Rows are reached as nodes, and cells by type name rather than by column index.
	 */
	public Object getModelRowNode(int row);

	public String getModelCellValue(Object rowNode, String cellType);
}
