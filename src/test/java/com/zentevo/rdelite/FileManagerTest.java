/*
 * Checks FileManager with host "localhost" on files in the working directory: a zip entry with a
 * non-ASCII character round-trips as UTF-8, a text file round-trips, and reading an entry the zip
 * lacks throws FileNotFoundException.
 */
package com.zentevo.rdelite;

import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;

/** FileManager on local files. */
public class FileManagerTest {

	@Test
	public void localZipAndTextRoundTrip() throws Exception {
		new FileManager("localhost", "./local.zip").putZipEntry("rdt.xml", new StringBuffer("<definitions>é</definitions>"));
		InputStream in = new FileManager("localhost", "./local.zip").getZipEntry("rdt.xml");
		assertEquals("<definitions>é</definitions>", new String(in.readAllBytes(), "UTF-8"));
		in.close();
		new FileManager("localhost", "local.txt").putAsciiFile("secret");
		assertEquals("secret", new FileManager("localhost", "local.txt").getFtpFile());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingEntry() throws Exception {
		// The zip is written first with another entry, so the failure comes from the missing
		// entry, not a missing file.
		new FileManager("localhost", "./missing.zip").putZipEntry("other.xml", new StringBuffer());
		new FileManager("localhost", "./missing.zip").getZipEntry("rdt.xml");
	}
}
