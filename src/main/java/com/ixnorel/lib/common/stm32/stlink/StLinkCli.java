/*
 * Drives ST's command-line programming tool. When the class loads, its static block copies the
 * tool's folder into a temp directory. Each programm overload first copies the firmware into that
 * same directory, so the command can name it by bare file name. executeCommand then runs the tool
 * on its own thread, with that directory as working directory. Every method returns at once;
 * progress, output lines and the exit code arrive only through the optional Listener, with -1
 * standing for a failure to export, launch or wait.
 */
package com.ixnorel.lib.common.stm32.stlink;

import com.pelderen.lib.FileExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.jar.JarFile;

public class StLinkCli {
	static Runtime sRuntime;
	/**
	 * This is the working directory for every run and the destination for the tool files and
	 * exported firmware.
	 */
	static File sRootDir = new File(System.getProperty("java.io.tmpdir") + "/Ixnorel/st");

	public static void reset(Listener result){
		String cmd = "-RST";
		executeCommand(cmd, result);
	}

	public static void run(long devAddress, Listener result){
		// The address becomes eight upper-case hex digits, so 0x8000 gives "0x00008000".
		String cmd = String.format("-c SWD -Run 0x%08X", devAddress);
		executeCommand(cmd, result);
	}

	
	public static void programm(String resource, boolean massErase, boolean reset, Listener result){
		// The file name is the text after the last '/': "fw/app.hex" gives "app.hex", and a
		// resource without '/' keeps its whole name.
		String filename = resource.substring(resource.lastIndexOf("/") + 1);
		try {
			InputStream in = StLinkCli.class.getClassLoader().getResourceAsStream(resource);
			File file =  exportResourceToFile(in, filename);
			// With massErase on and reset off this reads " -HARDRST -ME -P app.hex". The leading
			// space is trimmed before launch.
			String cmd =  " -HARDRST" + (massErase ? " -ME " : " ")+ "-P " + file.getName() + (reset ? " -Rst" : "");
			executeCommand(cmd, result);
		} catch (IOException e) {
			// This runs on the caller's thread, before any process is started, so onProcessStarted
			// is never called.
			if(result != null)result.onProcessFinished(-1);
		}
	}
	public static void programm(String resource, boolean massErase, boolean reset, long devAddress, Listener result){
		String filename = resource.substring(resource.lastIndexOf("/") + 1);
		try {
			InputStream in = StLinkCli.class.getClassLoader().getResourceAsStream(resource);
			File file =  exportResourceToFile(in, filename);
			// The address placeholder sits after the file name and is filled by the String.format
			// call below.
			String cmd = " -HARDRST" + (massErase ? " -ME " : " ")+ "-P " + file.getName() + " 0x%08X" + (reset ? " -Rst" : "");
			executeCommand(String.format(cmd, devAddress), result);
		} catch (IOException e) {
			if(result != null)result.onProcessFinished(-1);
		}
	}
	public static void programm(File srcFile, boolean massErase, boolean reset, long devAddress, Listener result){
		try {
			// A missing source file throws FileNotFoundException, which is an IOException, and so
			// ends in the -1 callback.
			File file =  exportResourceToFile(new FileInputStream(srcFile), srcFile.getName());
			String cmd = String.format(" -HARDRST" + (massErase ? " -ME " : " ")+"-P %s 0x%08X" + (reset ? " -Rst" : ""), file.getName(), devAddress);
			executeCommand(cmd, result);
		} catch (IOException e) {
			if(result != null)result.onProcessFinished(-1);
		}
	}
	public static void programm(File srcFile, boolean massErase, boolean reset, Listener result){
		try {
			File file =  exportResourceToFile(new FileInputStream(srcFile), srcFile.getName());
			String cmd = " -HARDRST" + (massErase ? " -ME " : " ") + "-P " + file.getName() + (reset ? " -Rst" : "");
			executeCommand(cmd, result);
		} catch (IOException e) {
			if(result != null)result.onProcessFinished(-1);
		}
	}

	public static void programm(File fwboot, File fwmain, long addrKey, long key, Listener result){
		try {
			File fileBoot =  exportResourceToFile(new FileInputStream(fwboot), fwboot.getName());
			File fileMain =  exportResourceToFile(new FileInputStream(fwmain), fwmain.getName());
			// The write goes two bytes below addrKey, so 0x08004000 gives "0x08003FFE".
			String strKeyAddr = String.format("0x%08X", addrKey-0x02);
			// key in the upper half-word, 0xFFFF in the lower one
			String strKey = String.format("0x%08X", ((key << 16)+0xFFFF) & 0xFFFFFFFF);
			// One run mass-erases, flashes the boot image and then the main image, writes the key
			// word, and resets.
			String cmd = "-C JTAG UR -Q -NOPROMPT -HARDRST -ME -P " + fileBoot.getName() + " -P " + fileMain.getName() + " -W32 "+strKeyAddr+" "+strKey+" -RST";
			executeCommand(cmd, result);
		} catch (IOException e) {
			if(result != null)result.onProcessFinished(-1);
		}
	}

	private static void executeCommand(final String parameters, final Listener result){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// The empty environment array gives the child no environment variables;
					// relative file names resolve against sRootDir.
					// The tool is ST's command-line tool, extracted into sRootDir by the static block.
					String tool = new File(sRootDir, "ST-LINK_CLI.exe").getAbsolutePath();
					// This string is only reported to onProcessStarted; the process itself is
					// launched from the args array built below.
					String command = tool + " " + parameters.trim();
					if(result != null)result.onProcessStarted(command);
					// The tool's path is an argument of its own, since its folder may hold spaces.
					String[] params = parameters.trim().split(" +");
					String[] args = new String[params.length + 1];
					args[0] = tool;
					System.arraycopy(params, 0, args, 1, params.length);
					final Process proc = Runtime.getRuntime().exec(args, new String[]{}, sRootDir);
					// Each output stream is drained on its own thread so the child cannot stall on
					// a full pipe while waitFor blocks. A read error just ends that stream's
					// lines.
					Thread inThread = new Thread(new Runnable() {
						BufferedReader read = null;
						@Override
						public void run() {
							try {
								read = new BufferedReader(new InputStreamReader(proc.getInputStream()));
								String line = null;
								while ((line = read.readLine()) != null) {
									if(result != null){
										result.onStdout(line);
									}
								}
							} catch (IOException e) {
							}


						}
					});
					Thread errThread = new Thread(new Runnable() {
						BufferedReader read = null;
						@Override
						public void run() {
							try {
								read = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
								String line = null;
								while ((line = read.readLine()) != null) {
									if(result != null){
										result.onStderr(line);
									}
								}
							} catch (IOException e) {
							}
						}
					});

					inThread.start();
					errThread.start();
					int exitCode = proc.waitFor();
					// The output is all delivered before the exit code.
					inThread.join();
					errThread.join();
					if(result != null){
						result.onProcessFinished(exitCode);
					}
				} catch (InterruptedException e) {
					// An interrupted wait or a failed launch is reported as exit code -1, the same
					// value the export failures use.
					if(result != null)result.onProcessFinished(-1);
				} catch (IOException e) {
					if(result != null)result.onProcessFinished(-1);
				}
			}
		};
		// Callbacks arrive on this "Process" thread or on the two reader threads, never on the
		// caller's thread.
		new Thread(run, "Process").start();
	}

	/**
	 * Loader only provides a class in this package for the getResource("") lookup below.
	 */
	private static class Loader{};

	/**
	 * Overwrites any file of that name and closes both streams, also when the copy fails. A
	 * missing resource (a null stream) throws an IOException.
	 */
	private static File exportResourceToFile(InputStream in, String filename) throws IOException {
		if (in == null) throw new IOException("Resource not found: " + filename);
		File fileOut = new File(sRootDir, filename);
		try (in; OutputStream out = new FileOutputStream(fileOut)) {
			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
		}

		return fileOut;
	}


	static{

		try {
			sRootDir.mkdirs();
			// Inside a jar this URL path looks like "file:/C:/x/lib.jar!/com/ixnorel/...". The
			// steps below cut it at the last '!', drop "file:/" and turn "%20" into spaces, giving
			// "C:/x/lib.jar".
			String path = new Loader().getClass().getResource( "" ).getPath();
			if (path.contains("jar!")){
				path = path.substring(0, path.lastIndexOf("!"));
				path = path.substring("file:/".length());
				path = path.replaceAll("%20", " ");
				try (JarFile jar = new JarFile(path)) {
					FileExtractor.extractFiles(jar, "com/ixnorel/lib/common/stm32/stlink/app", sRootDir);
				}
			}else{
				// Outside a jar the resources are plain folders on disk and are copied directly.
				URL resource = FileExtractor.class.getClassLoader().getResource("com/ixnorel/lib/common/stm32/stlink/app");
				FileExtractor.extractFiles(new File(resource.getFile()), sRootDir);
			}
			sRuntime = Runtime.getRuntime();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * The calls come in order: onProcessStarted before launch, then stdout and stderr lines
	 * (possibly interleaved), and onProcessFinished last. onProcessFinished is called once per
	 * request.
	 */
	public interface Listener {
		public void onStdout(String line);
		public void onStderr(String line);
		public void onProcessStarted(String cmd);
		public void onProcessFinished(int exitCode);
	}
}
