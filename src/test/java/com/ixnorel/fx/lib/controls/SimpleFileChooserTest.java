/*
 * Tests the file chooser by opening it the way an application would and clicking its controls like
 * a user. Opening the dialog returns only once it closes, so the helper starts it from a runLater
 * task while the test thread waits for it to appear. The test then clicks through the Fx helpers
 * and reads the chosen file, or null, from a future. Each test starts from a fresh temporary
 * folder holding one subfolder and three files with different extensions.
 */
package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SimpleFileChooserTest {
	Path mDir;
	Stage mOwner;
	SimpleFileChooser mChooser;

	@BeforeEach
	void makeFolder() throws Exception {
		// The folder holds sub/inner.txt, a.txt, b.CSV and c.log, so one file matches each filter
		// and one matches none.
		mDir = Files.createTempDirectory("chooser");
		Files.createDirectory(mDir.resolve("sub"));
		Files.writeString(mDir.resolve("sub/inner.txt"), "");
		for (String name : new String[] { "a.txt", "b.CSV", "c.log" }) {
			Files.writeString(mDir.resolve(name), "");
		}
		mOwner = Fx.show(Fx.call(() -> new Label("owner")));
		mChooser = Fx.call(SimpleFileChooser::new);
		// A file is passed rather than a folder; the first listing shows the contents of mDir, so
		// the chooser opens the file's parent.
		mChooser.setInitialDirectory(mDir.resolve("a.txt").toFile());
		// The filter is lowercase but b.CSV is still listed, so extensions match without regard to
		// case.
		mChooser.setExtentionFilters(new String[] { "txt", "csv" });
	}

	/** Shows the dialog on the FX thread; the future completes when it closes. */
	private CompletableFuture<File> show(Function<SimpleFileChooser, File> dialog) throws Exception {
		CompletableFuture<File> result = new CompletableFuture<>();
		// dialog.apply blocks this FX task until the dialog closes, and its result then completes
		// the future.
		Platform.runLater(() -> result.complete(dialog.apply(mChooser)));
		// isShowing is read on the FX thread, and the loop waits because a click sent before the
		// dialog is built would find no buttons.
		while (!Fx.call(mChooser::isShowing)) {
			Thread.sleep(10);
		}
		return result;
	}

	private List<String> entries() {
		return Fx.buttons(mChooser.mFilesPane).stream().map(Button::getText).toList();
	}

	@Test
	void openDialogBrowsesFoldersAndReturnsTheFilePicked() throws Exception {
		CompletableFuture<File> result = show(chooser -> chooser.showOpenDialog(mOwner));
		// Each label has a leading space and ".." comes first; " sub" sorts before " a.txt", so
		// folders come before files, and c.log is filtered out.
		assertEquals(List.of(" ..", " sub", " a.txt", " b.CSV"), entries());
		Fx.click(Fx.button(mChooser.mFilesPane, " sub"));
		assertEquals(List.of(" ..", " inner.txt"), entries());
		assertEquals(mDir.resolve("sub").toString(), mChooser.mLblPath.getText());
		Fx.click(Fx.button(mChooser.mFilesPane, " .."));
		Fx.click(Fx.button(mChooser.mFilesPane, " a.txt"));
		assertEquals(mDir.resolve("a.txt").toFile(), result.get(10, TimeUnit.SECONDS));
		// A bare relative name has no parent, and the expected value shows the chooser falls back
		// to the working directory.
		mChooser.setInitialDirectory(new File("report.txt"));
		assertEquals(new File("").getAbsoluteFile(), mChooser.mCurrentFile);
	}

	@Test
	void saveDialogAddsTheExtensionAndAsksBeforeOverwriting() throws Exception {
		CompletableFuture<File> result = show(chooser -> chooser.showSaveDialog(mOwner));
		// Only a base name is typed, and the returned file gains ".txt", the first filter.
		Fx.run(() -> mChooser.mTextFileName.setText("report"));
		Fx.click(mChooser.mBtnSave);
		assertEquals(mDir.resolve("report.txt").toFile(), result.get(10, TimeUnit.SECONDS));

		result = show(chooser -> chooser.showSaveDialog(mOwner));
		Fx.click(Fx.button(mChooser.mFilesPane, " b.CSV"));
		assertEquals("b.CSV", mChooser.mTextFileName.getText());
		Fx.click(mChooser.mBtnSave);
		// b.CSV already exists, so saving opens a confirmation inside the chooser's own scene, and
		// YES accepts it.
		Fx.click(Fx.button(mChooser.getScene().getRoot(), "YES"));
		assertEquals(mDir.resolve("b.CSV").toFile(), result.get(10, TimeUnit.SECONDS));

		result = show(chooser -> chooser.showSaveDialog(mOwner));
		// Leaving through the exit button completes the future with null.
		Fx.click(mChooser.mBtnExit);
		assertNull(result.get(10, TimeUnit.SECONDS));
	}
}
