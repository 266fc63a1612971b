/*
 * Lazily creates the single TCP-backed instance and points the shared master at a new ModbusTCP
 * transport on each connect or reconnect, using the stored host and port.
 */
package com.belsaria.modbus;

public class ModbusSingleTCP extends ModbusSingle {

    // IP
    private String m_host;
    private int m_port;

    // Singleton

    public static synchronized ModbusSingle getInstance() {

        if(m_Singleton == null) {
            m_Singleton = new ModbusSingleTCP();
        }
        return m_Singleton;
    }

    private ModbusSingleTCP () {
    }

    @Override
    public synchronized void connect(String pstrIP) {

        connect(pstrIP, ModbusTCP.MODBUS_TCP_PORT);
    }

    @Override
    public synchronized void connect(String pstrIP, int pnPort) {

        m_host = pstrIP;
        m_port = pnPort;

        reconnect();
    }

    @Override
    public synchronized void reconnect() {

        // Closes any existing transport before replacing it.
        close();

        ModbusTCP transport = new ModbusTCP(m_host, m_port);
        m_modbusMaster.setTransport(transport);
    }
}
