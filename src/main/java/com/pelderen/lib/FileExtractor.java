package com.pelderen.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies bundled files out to the file system. Extracted files are left executable, since some of
 * them are tools that are run afterwards.
 */
public class FileExtractor {

	/**
	 * Copies the stream to dest, creating its folders, and closes the stream. A missing stream or a
	 * failed copy throws an unchecked exception.
	 */
	public static void extractFile(InputStream in, File dest) {
		Objects.requireNonNull(in, "No content for " + dest);
		try (InputStream is = in) {
			dest.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			dest.setExecutable(true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Extracts every file of the jar under folder into dest, keeping the paths below folder.
	 */
	public static void extractFiles(JarFile jar, String folder, File dest) throws IOException {
		String prefix = folder.endsWith("/") ? folder : folder + "/";
		for (JarEntry entry : Collections.list(jar.entries())) {
			if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
				extractFile(jar.getInputStream(entry), new File(dest, entry.getName().substring(prefix.length())));
			}
		}
	}

	/**
	 * Copies every file of folder, and of its sub-folders, into dest.
	 */
	public static void extractFiles(File folder, File dest) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				extractFiles(file, new File(dest, file.getName()));
			} else {
				extractFile(Files.newInputStream(file.toPath()), new File(dest, file.getName()));
			}
		}
	}
}
