/*
 * Holds one shared ModbusMaster for a singleton that a subclass creates; subclasses set the
 * master's transport in connect and reconnect.
 */
package com.belsaria.modbus;

public abstract class ModbusSingle {

    protected static ModbusSingle m_Singleton = null;

    protected ModbusMaster m_modbusMaster;

    protected ModbusSingle() {
		m_modbusMaster = new ModbusMaster();
    }

    public abstract void connect(String pstrIP);

    public abstract void connect(String pstrIP, int pnPort);

    public abstract void reconnect();

    public synchronized ModbusMaster getModbusMaster() {
        return m_modbusMaster;
    }

    /**
     * Closes the current transport but leaves it set on the master.
     */
    public synchronized void close() {
        if(m_modbusMaster != null) {
            IModbusTransport transport = m_modbusMaster.getTransport();
            if(transport != null)
                transport.close();
        }
    }
}
