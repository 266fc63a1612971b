package com.zentevo.rdelite;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Data set files: a local file when the host is localhost; on a device, zips read over HTTP
 * (the web root) and every write and text read over anonymous FTP, below the FTP root.
 */
public class FileManager {

	/**
	 * Static, so the root is shared by every instance. It applies only to FTP URLs; HTTP zip reads
	 * use the web root.
	 */
	private static String ftpRoot = "";

	private String host;
	private String path;

	public static void setFtpRoot(String root) {
		// Null is stored as "", so the URL never holds the text "null".
		ftpRoot = (root == null) ? "" : root;
	}

	public FileManager(String host, String path) {
		this.host = host;
		this.path = path;
	}

	/** Opens the named entry of the zip file. */
	public InputStream getZipEntry(String name) throws IOException {
		// The host takes no part in a local path.
		InputStream in = isLocal() ? new FileInputStream(path) : new URL("http://" + host + path).openStream();
		ZipInputStream zip = new ZipInputStream(in);
		try {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// The stream is returned positioned at the entry's data. Closing it is the
				// caller's job, and that also closes the underlying file or connection.
				if (entry.getName().equals(name))
					return zip;
			}
		} catch (IOException e) {
			// Closing on a read failure keeps the file or connection from staying open.
			zip.close();
			throw e;
		}
		zip.close();
		throw new FileNotFoundException(name + " not in " + path);
	}

	/** Writes a zip file holding one entry. */
	public void putZipEntry(String name, StringBuffer content) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(openOutput());
		try {
			zip.putNextEntry(new ZipEntry(name));
			// Zip entries are UTF-8, while text files use ISO-8859-1.
			zip.write(content.toString().getBytes("UTF-8"));
			zip.closeEntry();
		} finally {
			zip.close();
		}
	}

	/** Reads a text file. */
	public String getFtpFile() throws IOException {
		InputStream in = isLocal() ? new FileInputStream(path) : ftpUrl().openStream();
		try {
			// ISO-8859-1 maps each byte to one char, so every byte sequence decodes.
			return new String(in.readAllBytes(), "ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/** Writes a text file. */
	public void putAsciiFile(String text) throws IOException {
		OutputStream out = openOutput();
		try {
			// Characters above U+00FF cannot be encoded and are written as '?'.
			out.write(text.getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}

	private boolean isLocal() {
		return host.equals("localhost");
	}

	private OutputStream openOutput() throws IOException {
		if (isLocal())
			return new FileOutputStream(path);
		URLConnection connection = ftpUrl().openConnection();
		// A URLConnection refuses getOutputStream unless doOutput is set.
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}

	private URL ftpUrl() throws MalformedURLException {
		return new URL("ftp://" + host + ftpRoot + path);
	}
}
