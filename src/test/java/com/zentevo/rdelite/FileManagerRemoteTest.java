/*
 * Runs FileManager against a local Device that serves a temporary folder over HTTP and FTP. The
 * host:port picks the transport: HTTP paths resolve under wwwroot, FTP paths under the folder
 * itself, and "localhost" means the local file system. The device is started once for the class,
 * so all tests share one folder and use distinct file names. The password test goes through
 * RdeETG.verifyPassword over FTP.
 */
package com.zentevo.rdelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zentevo.etg.RdeETG;

import device.Device;

/** FileManager's device paths and the password check, against the device stand-in on free ports. */
public class FileManagerRemoteTest {

	static File folder;
	static Device device;
	static String http, ftp;

	/**
	 * Binding port 0 lets the system pick a free port; closing the socket leaves the number for
	 * the device to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startDevice() throws Exception {
		folder = Files.createTempDirectory("device").toFile();
		// wwwroot/rdt holds the files fetched over HTTP, and rdt holds the password file fetched
		// over FTP.
		new File(folder, "wwwroot/rdt").mkdirs();
		new File(folder, "rdt").mkdirs();
		int httpPort = freePort(), ftpPort = freePort();
		// The Modbus port is also taken free but not kept, as no test here speaks Modbus.
		device = new Device(folder, "wwwroot", freePort(), httpPort, ftpPort);
		http = "127.0.0.1:" + httpPort;
		ftp = "127.0.0.1:" + ftpPort;
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		device.stop();
	}

	@Test
	public void zipReadOverHttpFromWebRoot() throws Exception {
		new FileManager("localhost", folder + "/wwwroot/rdt/a.zip").putZipEntry("rdt.xml", new StringBuffer("<definitions/>"));
		InputStream in = new FileManager(http, "/rdt/a.zip").getZipEntry("rdt.xml");
		assertEquals("<definitions/>", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}

	@Test
	public void zipWrittenOverFtp() throws Exception {
		// The doubled slash is accepted, and the file lands in wwwroot/rdt.
		new FileManager(ftp, "/wwwroot//rdt/b.zip").putZipEntry("rdt.xml", new StringBuffer("<definitions/>"));
		ZipFile zip = new ZipFile(new File(folder, "wwwroot/rdt/b.zip"));
		// 14 is the uncompressed byte length of "<definitions/>".
		assertEquals(14, zip.getEntry("rdt.xml").getSize());
		zip.close();
	}

	@Test
	public void textWrittenAndReadOverFtp() throws Exception {
		new FileManager(ftp, "/rdt/text.rde").putAsciiFile("abc");
		assertEquals("abc", new FileManager(ftp, "/rdt/text.rde").getFtpFile());
	}

	@Test
	public void ftpRootPrefixesFtpPaths() throws Exception {
		new File(folder, "FLASH0/rdt").mkdirs();
		// The FTP root is static state, so it is cleared in finally to keep the other tests on
		// unprefixed paths.
		FileManager.setFtpRoot("/FLASH0");
		try {
			new FileManager(ftp, "/rdt/text.rde").putAsciiFile("flash");
		} finally {
			FileManager.setFtpRoot(null);
		}
		// The text lands under FLASH0, so the root is put in front of the given path.
		assertEquals("flash", new String(Files.readAllBytes(new File(folder, "FLASH0/rdt/text.rde").toPath())));
	}

	/**
	 * The web server's 404 surfaces as FileNotFoundException.
	 */
	@Test(expected = FileNotFoundException.class)
	public void missingZipOnDevice() throws Exception {
		new FileManager(http, "/rdt/none.zip").getZipEntry("rdt.xml");
	}

	@Test
	public void passwordCheckOutcomes() throws Exception {
		RdeETG rde = new RdeETG();
		File password = new File(folder, "rdt/password.rde");
		// The stored password ends in a newline, and "secret" still matches.
		Files.write(password.toPath(), "secret\n".getBytes());
		assertTrue(rde.verifyPassword(ftp, "secret"));
		// The first pass has the file and a wrong password; the delete at the end of that pass
		// leaves the second pass with no file, hence the load failure.
		String[] expected = { "Invalid Password", "Could not load password file: " };
		for (String message : expected) {
			try {
				rde.verifyPassword(ftp, "wrong");
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(message));
			}
			password.delete();
		}
	}
}
