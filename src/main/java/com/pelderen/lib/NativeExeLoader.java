/*
 * Copies a bundled Windows executable from the classpath into the temp directory and runs it in
 * the background, reporting through a Listener. The constructor picks the resource by architecture
 * and stores the written file in mFileOut. executeCommand reads mFileOut on a worker thread,
 * starts the process and reads each output stream on its own thread. Every callback therefore runs
 * on a background thread.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

public class NativeExeLoader {
	private final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
	private final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
	
	private String mExePath = null;
	private String mExeName = null;
	private String mExeExtention = null;
	
	private File mFileOut;
	
	private Runtime mRuntime;
	
	public NativeExeLoader(String libName){			
		mExeName = libName;
		
		mRuntime = Runtime.getRuntime();
		
		if(osName.toLowerCase().startsWith("windows")){
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		    String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
		 
		    // Counts as 64-bit when either variable ends in 64, e.g. a 32-bit JVM on 64-bit
		    // Windows sees x86 in PROCESSOR_ARCHITECTURE but AMD64 in PROCESSOR_ARCHITEW6432.
		    String realArch = (arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64")) ? "64" : "32";
			
			mExeExtention = ".exe";
			if(osArch.contains("64") || realArch.contains("64")){
				mExePath = "/lib/windows/x64/" + mExeName + mExeExtention;
			}else{
				mExePath = "/lib/windows/x86/" + mExeName + mExeExtention;
			}			
		}else if(osName.toLowerCase().startsWith("linux")){
			// On Linux nothing is extracted, so mFileOut stays null and executeCommand reports -1.
			System.out.println("linux");
			return;
		}
		
		if(mExePath != null){
			InputStream in = getClass().getResourceAsStream(mExePath);
			
			// The target is always tmpdir/name.exe, and FileOutputStream truncates any earlier
			// copy.
			mFileOut = new File(new File(System.getProperty("java.io.tmpdir")), mExeName + mExeExtention); 
			try (in; OutputStream out = new FileOutputStream(mFileOut)) {
				int n=0;
				byte[] buffer = new byte[4096];
				while ((n = in.read(buffer, 0, buffer.length)) != -1)
				    out.write(buffer, 0, n);
				
				out.flush();
				
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public void executeCommand(String parameters, Listener listener){
		(new Thread(new Runnable() {
			@Override
			public void run() {
				
				if(mFileOut == null){
					if(listener != null) listener.onProcessFinished(-1);
					return;
				}
				
				try {
					// The path is an argument of its own, since the temp directory may hold spaces;
					// the parameters are split on whitespace.
					String execCmd = mFileOut.getAbsolutePath() + " " + parameters;
					if(listener != null) listener.onProcessStarted(execCmd);
					
					// Example: "  -v  out.txt " trims and splits to ["-v", "out.txt"], giving args
					// [path, "-v", "out.txt"]. A blank string adds no arguments, and quoted text
					// is not kept together.
					String[] params = parameters.isBlank() ? new String[0] : parameters.trim().split("\\s+");
					String[] args = new String[params.length + 1];
					args[0] = mFileOut.getAbsolutePath();
					System.arraycopy(params, 0, args, 1, params.length);
					// A null environment array makes the child inherit this JVM's environment.
					Process process = mRuntime.exec(args, null);
					
					(new Thread(new Runnable() {
						@Override
						public void run() {
							// Stdout and stderr are drained on separate threads so a full pipe on
							// one can't stall the child while the other is read.
							InputStream stdout = process.getInputStream();
							BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
							
							String line;
							try {
								while ((line = readerOut.readLine()) != null) {
									if(listener != null) listener.onStdout(line);
								}
							} catch (IOException e1) { /* Ignore */
							}
							
							try {
								// Runs only after stdout reaches end of stream, and there is no
								// join, so stderr lines may still arrive after onProcessFinished.
								int result = process.waitFor();
								if(listener != null) listener.onProcessFinished(result);
							} catch (InterruptedException e1) {
								if(listener != null) listener.onProcessFinished(-1);
							}
						}
					}, "Get stdout")).start();
					
					(new Thread(new Runnable() {
						@Override
						public void run() {
							InputStream stderr = process.getErrorStream();
							BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));
							
							String line;
							try {
								while ((line = readerErr.readLine()) != null) {
									if(listener != null) listener.onStderr(line);
								}
							} catch (IOException e) { /* Ignore */
							}
						}
					}, "Get stderr")).start();
				} catch (IOException e) {
					// Reached when exec can't start the file, after onProcessStarted has already
					// been called.
					if(listener != null) listener.onProcessFinished(-1);
				}				
			}
		}, "Process")).start();
	}
	
	public interface Listener{
		public void onStdout(String line);
		public void onStderr(String line);
		public void onProcessStarted(String command);
		public void onProcessFinished(int result);
	}
}
