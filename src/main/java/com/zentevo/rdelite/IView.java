package com.zentevo.rdelite;

/**
 * View seen by a device adapter: the grid cells, the status bar and the message line.
 */
public interface IView {

	/**
	 * Cells are addressed by view row and column index, not by row node.
	 */
	public String getViewCellValue(int row, int col);

	public void setViewCellValue(int row, int col, String value);

	public void displayStats(String currentTime, String minTime, String maxTime);

	public void message(String m);
}
