/*
 * Checks that opening a manual starts the external viewer on the extracted file's absolute path.
 */
package com.ixnorel.lib.common.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.lib.common.IxnorelTypes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PdfReaderTest {

	@Test
	void opensTheManualInTheViewer() throws Exception {
		// The viewer used in the test run writes the path it was given to this file, which is
		// deleted first so an earlier run cannot satisfy the check.
		Path opened = Path.of(System.getProperty("java.io.tmpdir"), "ixnorel", "doc", "reader", "opened.txt");
		Files.deleteIfExists(opened);
		File manual = IxnorelTypes.Device.PSH150.getFileManual();
		PdfReader.openFile(manual);
		// Waits up to five seconds for the file, then pauses briefly so the viewer can finish
		// writing.
		for (int i = 0; i < 500 && !Files.exists(opened); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		assertEquals(manual.getAbsolutePath(), Files.readString(opened).trim());
	}
}
