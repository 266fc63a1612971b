package com.zentevo.rdelite;

/**
 * Device adapter: animates a table model by reading and writing its variables on a device.
 */
public interface DeviceAdapter {

	public void setModel(ITableModel model);

	public void setView(IView view);

	/**
	 * init and start may fail with any exception. stop and dispose declare none.
	 */
	public void init() throws Exception;

	public void start() throws Exception;

	public void stop();

	public boolean isStarted();

	public boolean isReady();

	public void dispose();

	/** Writes a value of the row's variable to the device. */
	public void write(Object row, String value) throws Exception;

	public int getIndex(String type) throws Exception;

	public boolean isTypeReadonly(String type);
}
