/*
 * Opens a file in a SumatraPDF executable, which the static block copies from the classpath into
 * the temp directory when the class first loads.
 */
package com.ixnorel.lib.common.pdf;

import com.pelderen.lib.FileExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PdfReader {
	private static Runtime 	sRuntime = Runtime.getRuntime();
	private static File 	sFileSumatraExe = new File(System.getProperty("java.io.tmpdir") + "/ixnorel/doc/reader/SumatraPDF.exe");

	public static void openFile(File file){
		try {
			sRuntime.exec(sFileSumatraExe.getAbsolutePath() + " " + file.getAbsolutePath());
		} catch (IOException e) {
			// A failed launch is only printed, so the caller is never told the viewer did not
			// start.
			e.printStackTrace();
		}
	}

	static{
		InputStream in = PdfReader.class.getClassLoader().getResourceAsStream("com/ixnorel/lib/common/pdf/app/SumatraPDF.exe");
		FileExtractor.extractFile(in, sFileSumatraExe);
	}
}
