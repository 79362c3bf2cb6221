/*
 * Copies a bundled Windows DLL from the classpath to the temp directory and loads it into the JVM
 * from there, all inside the constructor.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class NativeLibLoader {
	private final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
	private final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
	
	private String mLibPath = null;
	private String mLibName = null;
	private String mLibExtention = null;
	
	public NativeLibLoader(String libName){			
		mLibName = libName;
		
		if(osName.toLowerCase().startsWith("windows")){			
			mLibExtention = ".dll";
			// Only amd64 or x86_64 in os.arch selects x64, so a 32-bit JVM on 64-bit Windows gets
			// the x86 DLL matching its own bitness.
			if(osArch.toLowerCase().startsWith("amd64") || osArch.toLowerCase().startsWith("x86_64")){
				mLibPath = "/lib/windows/x64/" + mLibName + mLibExtention;
			}else{
				mLibPath = "/lib/windows/x86/" + mLibName + mLibExtention;
			}
		}else if(osName.toLowerCase().startsWith("linux")){
			System.out.println("linux");
			return;
		}
		
		if(mLibPath != null){
			InputStream in = getClass().getResourceAsStream(mLibPath);
			File fileOut = new File(new File(System.getProperty("java.io.tmpdir")), mLibName + mLibExtention);
			try (in; OutputStream out = new FileOutputStream(fileOut)) {
			    int n=0;
			    byte[] buffer = new byte[4096];
			    while ((n = in.read(buffer, 0, buffer.length)) != -1)
			        out.write(buffer, 0, n);
			    
			    out.flush();
			    // Closed before System.load so the whole file is on disk when it is loaded.
			    out.close();
			    System.load(fileOut.getAbsolutePath());
			} catch (FileNotFoundException e) {
				// If the temp file can't be opened for writing, the copy already there is loaded
				// instead.
				System.load(fileOut.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
