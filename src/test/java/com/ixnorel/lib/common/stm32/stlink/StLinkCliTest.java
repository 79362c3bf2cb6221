/*
 * Checks the command lines built for the ST-LINK command-line tool and the output passed to a
 * listener. The run helper gathers stdout, "err: " lines and the exit code until the finish
 * callback, so each assertion sees the whole run. One test runs the tool from a folder with a
 * space in its path, and others check the options for programming single images and a boot plus
 * main pair.
 */
package com.ixnorel.lib.common.stm32.stlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class StLinkCliTest {
	/**
	 * A classpath resource path, not a file, used by the string overload of programm.
	 */
	static final String HEX = "com/ixnorel/lib/resources/firmwares/dcw20-bl-rel.hex";

	/** What the listener heard: the tool's lines, "err: " lines, then "exit N". */
	private static List<String> run(Consumer<StLinkCli.Listener> call) throws InterruptedException {
		// Callbacks can arrive on threads other than the test's, so the list is thread-safe, and
		// the latch marks that the exit code has been heard.
		List<String> heard = new CopyOnWriteArrayList<>();
		CountDownLatch finished = new CountDownLatch(1);
		call.accept(new StLinkCli.Listener() {
			public void onStdout(String line) { heard.add(line); }
			public void onStderr(String line) { heard.add("err: " + line); }
			// The reported command must end with the tool's executable name followed by its
			// arguments.
			public void onProcessStarted(String cmd) { assertTrue(cmd.endsWith("ST-LINK_CLI.exe " + cmd.substring(cmd.indexOf(".exe ") + 5))); }
			public void onProcessFinished(int exitCode) { heard.add("exit " + exitCode); finished.countDown(); }
		});
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		return heard;
	}

	@Test
	void resetAndRunPassTheirOptions() throws Exception {
		assertEquals(List.of("Options: -RST", "Reset", "exit 0"), run(StLinkCli::reset));
		// The address 0x8000000 is written with eight hex digits, and run also adds "-c SWD".
		assertEquals(List.of("Options: -c SWD -Run 0x08000000", "Run from 0x08000000", "exit 0"), run(l -> StLinkCli.run(0x8000000, l)));
	}

	@Test
	void runsTheToolFromAFolderWhosePathHoldsASpace() throws Exception {
		File root = StLinkCli.sRootDir;
		// sRootDir is static, so it is pointed at a folder whose name holds a space and is
		// restored in finally for the other tests.
		StLinkCli.sRootDir = Files.createTempDirectory("st link").toFile();
		try {
			Files.copy(new File(root, "ST-LINK_CLI.exe").toPath(), new File(StLinkCli.sRootDir, "ST-LINK_CLI.exe").toPath());
			assertEquals(List.of("Options: -RST", "Reset", "exit 0"), run(StLinkCli::reset));
		} finally {
			StLinkCli.sRootDir = root;
		}
	}

	@Test
	void programmCopiesTheImageBesideTheTool() throws Exception {
		File hex = Files.createTempFile("main", ".hex").toFile();
		Files.writeString(hex.toPath(), ":00000001FF\n");
		// Only the image's file name appears in the options, because the image is copied beside
		// the tool.
		assertEquals("Options: -HARDRST -P dcw20-bl-rel.hex", run(l -> StLinkCli.programm(HEX, false, false, l)).get(0));
		// Erasing adds -ME, resetting adds -Rst, and an address follows the file name.
		assertEquals("Options: -HARDRST -ME -P dcw20-bl-rel.hex 0x08008000 -Rst",
				run(l -> StLinkCli.programm(HEX, true, true, 0x08008000L, l)).get(0));
		assertEquals(List.of("Options: -HARDRST -P " + hex.getName() + " -Rst", "Reset", "Program " + hex.getName(), "Reset", "exit 0"),
				run(l -> StLinkCli.programm(hex, false, true, l)));
		assertEquals("Options: -HARDRST -ME -P " + hex.getName() + " 0x08000000",
				run(l -> StLinkCli.programm(hex, true, false, 0x08000000L, l)).get(0));
		// A missing image starts no process, and the listener hears only exit -1.
		assertEquals(List.of("exit -1"), run(l -> StLinkCli.programm(new File(hex + ".missing"), true, false, l)));
	}

	@Test
	void programmBootAndMainWritesTheValidationKey() throws Exception {
		File boot = Files.createTempFile("boot", ".hex").toFile();
		File main = Files.createTempFile("main", ".hex").toFile();
		// The key goes to the word-aligned address below: 0x08004002 becomes 0x08004000. The key
		// 0x1234 fills the high half of the written word, with the low half all ones, giving
		// 0x1234FFFF.
		List<String> heard = run(l -> StLinkCli.programm(boot, main, 0x08004002L, 0x1234, l));
		assertEquals("Options: -C JTAG UR -Q -NOPROMPT -HARDRST -ME -P " + boot.getName() + " -P " + main.getName()
				+ " -W32 0x08004000 0x1234FFFF -RST", heard.get(0));
		assertTrue(heard.contains("Write 0x1234FFFF at 0x08004000"));
		assertEquals("exit 0", heard.get(heard.size() - 1));
	}
}
