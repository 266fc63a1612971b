/*
 * Stand-in for the Ethernet module (a device, not rebuilt): one program serving
 *  - Modbus TCP: one bit table (FC 1, 2, 15), one word table (FC 3, 4, 16), device identification
 *    (0x2B/0x0E, objects 0..6); other function codes answer exception 01; the unit id is echoed;
 *  - HTTP: the files of <folder>/<web> (JDK com.sun.net.httpserver);
 *  - FTP: anonymous and writable over <folder> (Apache FtpServer).
 * Usage: java device.Device <folder> [web=wwwroot] [modbus=502] [http=80] [ftp=21]
 */
package device;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpServer;

public class Device {

	static final String[] IDENTIFICATION = { "Zentevo", "ETG-STANDIN", "1.0", "http://localhost/",
		"Ethernet gateway stand-in", "ETG", "RDE" };

	private final boolean[] m_bits = new boolean[65536];
	private final int[] m_words = new int[65536];
	private final ServerSocket m_modbus;
	private final HttpServer m_http;
	private final FtpServer m_ftp;
	private final List<Socket> m_connections = new Vector<Socket>();

	/** Starts the three servers. */
	public Device(File folder, String web, int modbusPort, int httpPort, int ftpPort) throws Exception {
		File webRoot = new File(folder, web);
		m_http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		m_http.createContext("/", exchange -> {
			File file = new File(webRoot, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_http.start();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(folder.getAbsolutePath());
		anonymous.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		factory.getUserManager().save(anonymous);
		m_ftp = factory.createServer();
		m_ftp.start();

		m_modbus = new ServerSocket(modbusPort);
		Thread accept = new Thread(() -> {
			while (!m_modbus.isClosed()) {
				try {
					Socket socket = m_modbus.accept();
					m_connections.add(socket);
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops the three servers. */
	public void stop() throws IOException {
		m_modbus.close();
		for (Socket socket : m_connections.toArray(new Socket[0]))
			socket.close();
		m_http.stop(0);
		m_ftp.stop();
	}

	// one Modbus TCP connection: MBAP header, then unit id and PDU
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[6];
			while (true) {
				in.readFully(header);
				byte[] request = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
				in.readFully(request);
				byte[] response = answer(request);
				header[4] = (byte) (response.length >> 8);
				header[5] = (byte) response.length;
				out.write(header);
				out.write(response);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
		m_connections.remove(socket);
	}

	/** Answers one request (unit id and PDU) with the response (unit id and PDU). */
	synchronized byte[] answer(byte[] request) {
		int function = request[1] & 0xFF;
		// Function codes 1 and 2 read one shared bit table, and 3 and 4 one shared word table, so
		// the four tables of the Modbus data model are never separate here.
		boolean bits = function == 1 || function == 2 || function == 15;
		boolean words = function == 3 || function == 4 || function == 16;
		if (function == 0x2B && (request[2] & 0xFF) == 0x0E)
			return identification(request);
		if (!bits && !words)
			return exception(request, 1);
		int ref = word(request, 2);
		int count = word(request, 4);
		// Reads are not held to the Modbus limits of 2000 bits or 125 registers per request, and a
		// zero count answers exception 02 where Modbus names 03.
		if (count < 1 || ref + count > 65536)
			return exception(request, 2);
		if (function == 15 || function == 16) {
			for (int i = 0; i < count; i++) {
				if (bits)
					m_bits[ref + i] = (request[7 + i / 8] & (1 << (i % 8))) != 0;
				else
					m_words[ref + i] = word(request, 7 + 2 * i);
			}
			return Arrays.copyOf(request, 6);
		}
		byte[] response = new byte[3 + (bits ? (count + 7) / 8 : 2 * count)];
		response[0] = request[0];
		response[1] = request[1];
		response[2] = (byte) (response.length - 3);
		for (int i = 0; i < count; i++) {
			if (bits && m_bits[ref + i])
				response[3 + i / 8] |= 1 << (i % 8);
			else if (words) {
				response[3 + 2 * i] = (byte) (m_words[ref + i] >> 8);
				response[4 + 2 * i] = (byte) m_words[ref + i];
			}
		}
		return response;
	}

	// read device identification: category in request[3], first object in request[4]
	private byte[] identification(byte[] request) {
		int last = (request[3] == 1) ? 2 : 6;
		byte[] response = new byte[256];
		System.arraycopy(request, 0, response, 0, 4);
		response[4] = request[3];
		int length = 8;
		for (int id = request[4]; id <= last; id++) {
			byte[] value = IDENTIFICATION[id].getBytes();
			response[length++] = (byte) id;
			response[length++] = (byte) value.length;
			System.arraycopy(value, 0, response, length, value.length);
			length += value.length;
			response[7]++;
		}
		return Arrays.copyOf(response, length);
	}

	private static byte[] exception(byte[] request, int code) {
		return new byte[] { request[0], (byte) (request[1] | 0x80), (byte) code };
	}

	private static int word(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
	}

	public static void main(String[] args) throws Exception {
		String web = "wwwroot";
		int modbus = 502, http = 80, ftp = 21;
		for (int i = 1; i < args.length; i++) {
			String[] option = args[i].split("=", 2);
			if (option[0].equals("web")) web = option[1];
			else if (option[0].equals("modbus")) modbus = Integer.parseInt(option[1]);
			else if (option[0].equals("http")) http = Integer.parseInt(option[1]);
			else if (option[0].equals("ftp")) ftp = Integer.parseInt(option[1]);
		}
		new Device(new File(args[0]), web, modbus, http, ftp);
		System.out.println("Device stand-in on " + args[0] + ": Modbus " + modbus + ", HTTP " + http + " (" + web + "), FTP " + ftp);
	}
}
