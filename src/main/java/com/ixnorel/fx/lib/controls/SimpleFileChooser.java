/*
 * Provides an application-modal, undecorated window for choosing a file to open or a name to save
 * under. showOpenDialog and showSaveDialog set the mode, size the window from the owner, copy its
 * stylesheets and block in showAndWait until a handler calls close; the method then returns
 * mSelectedFile. showFilesInPane rebuilds the header and the list of buttons for mCurrentFile, and
 * its button handlers change mCurrentFile and call it again to move between directories. The
 * extension filter in mExts both hides non-matching files and supplies the suffix appended to save
 * names.
 */
package com.ixnorel.fx.lib.controls;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * 
 * 
 * SimpleFileChooser:
 * 
 * -Set initial directory -Set extention filter, or not.
 * 
 */

public class SimpleFileChooser extends Stage {
	
	BorderPane mMainPane = new BorderPane();
	BorderPane mTopPane = new BorderPane();
	VBox mFilesPane = new VBox();
	BorderPane mBotPane = new BorderPane();
	Button mBtnSave = new Button();
	Label mLblPath = new Label();
	Button mBtnExit = new Button();
	TextField mTextFileName = new TextField();

	Scene mScene = new Scene(mMainPane);

	/**
	 * Directory being listed; starts at the working directory and is changed by
	 * setInitialDirectory and by navigation clicks.
	 */
	File mCurrentFile;
	boolean mIsSaveDialog = false;
	/**
	 * Extensions without the leading dot, e.g. {"txt", "csv"}; null means no filter.
	 */
	String[] mExts;
	/**
	 * Value returned by the show methods; set just before close by a file click, a save, or a
	 * confirmed overwrite, and cleared by the exit button.
	 */
	File mSelectedFile = null;
	Image mImageParent, mImageFolder, mImageFile;

	Window mWindow;

	/**
	 * Shared by all instances and refilled on every showDialog with the roots that exist and are
	 * directories.
	 */
	static List<File> mRoots = new ArrayList<File>();

	public SimpleFileChooser() {
		super(StageStyle.UNDECORATED);
		initModality(Modality.APPLICATION_MODAL);
		mCurrentFile = new File(System.getProperty("user.dir")); // default at user.dir
		mImageParent = new Image(this.getClass().getClassLoader()
				.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-parent-folder.png"));
		mImageFolder = new Image(
				this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-folder.png"));
		mImageFile = new Image(
				this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-file.png"));
		initPane();
	}

	public File showOpenDialog(Window window) {
		mWindow = window;
		mIsSaveDialog = false;
		showDialog(window);
		return mSelectedFile;
	}

	public File showSaveDialog(Window window) {
		mWindow = window;
		mIsSaveDialog = true;
		showDialog(window);
		return mSelectedFile;
	}

	private void showDialog(Window window) {

		// Sizes follow the owner window, e.g. a 1000x800 window gives a preferred and maximum size
		// of 900x720 and a minimum of 200x160.
		mMainPane.setMaxWidth(0.9 * mWindow.getWidth());
		mMainPane.setMaxHeight(0.9 * mWindow.getHeight());
		mMainPane.setMinWidth(0.2 * mWindow.getWidth());
		mMainPane.setMinHeight(0.2 * mWindow.getHeight());
		mMainPane.setPrefWidth(0.9 * mWindow.getWidth());
		mMainPane.setPrefHeight(0.9 * mWindow.getHeight());

		File[] roots = File.listRoots();
		mRoots.clear();
		if (roots != null)
			for (File root : roots) {
				if (root.exists() && root.isDirectory())
					mRoots.add(root);
			}

		// Copying the owner's stylesheets gives the chooser, and any Notification shown on it, the
		// same style classes such as solid-border.
		mScene.getStylesheets().clear();
		for (String a : window.getScene().getStylesheets())
			mScene.getStylesheets().add(a);

		setScene(mScene);
		showFilesInPane(false);
		// Blocks until a handler calls close, so the caller reads mSelectedFile only after the
		// user is done.
		showAndWait();

	}

	public void setInitialDirectory(File file) {
		if (file == null)
			return;

		// A file path selects its folder, e.g. /home/u/a.txt starts in /home/u; a path that does
		// not exist also takes this branch because isDirectory returns false for it.
		if (file.isDirectory())
			mCurrentFile = new File(file.getAbsolutePath());
		else
			mCurrentFile = new File(file.getAbsoluteFile().getParentFile().getAbsolutePath());
	}

	public void setExtentionFilters(String[] exts) {
		mExts = exts;
	}

	void initPane() {

		mMainPane.getStyleClass().add("solid-border");
		mMainPane.setTop(mTopPane);

		ScrollPane scrollPane = new ScrollPane(mFilesPane);
		scrollPane.setFitToHeight(true);
		scrollPane.setFitToWidth(true);
		mMainPane.setCenter(scrollPane);

		mMainPane.setBottom(mBotPane);

		mBtnExit.setGraphic(new ImageView(new Image(
				this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit-small.png"))));
		mBtnExit.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				mSelectedFile = null;
				close();
			}
		});

		// Save button
		mBtnSave.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (mIsSaveDialog) {
					String name = mTextFileName.getText();

					if (name == null)
						return;
					if (name.length() <= 0)
						return;

					// A name without any listed extension gets the first one, e.g. with {"txt",
					// "csv"} "report" becomes "report.txt" while "DATA.CSV" is kept as typed.
					if (mExts != null) {
						if (!hasMatchingExtention(name))
							name += "." + mExts[0];
					}

					final File file = new File(mCurrentFile, name);

					// An existing file is selected only after the user answers YES; any other
					// answer leaves the chooser open on the same directory.
					if (file.exists()) {
						Notification.showNotification(getScene(), Notification.Type.CONFIRM, "Save file",
								"File already exist, continue?", new Notification.Listener() {

									@Override
									public void onClose(Notification.Action action) {
										if (action == Notification.Action.YES) {
											mSelectedFile = file;
											close();
										}
									}
								});

					} else {
						mSelectedFile = file;
						close();
					}

				} else {
					mSelectedFile = null;
					close();
				}
			}
		});

	}

	private boolean hasMatchingExtention(String name) {

		// A missing name or missing filter counts as a match, so without filters every file is
		// listed.
		if (name == null)
			return true;
		if (mExts == null)
			return true;

		// Case is ignored on both sides and the dot is required, so "txt" matches "a.TXT" but not
		// "atxt".
		String lowname = name.toLowerCase();

		for (String s : mExts) {
			if (lowname.endsWith("." + s.toLowerCase()))
				return true;
		}

		return false;
	}

	private void showFilesInPane(boolean showRoots) {

		// The loop repeats only while climbing from a missing or non-directory path to its nearest
		// existing ancestor, e.g. /tmp/gone/x becomes /tmp/gone and then /tmp; a path with no
		// parent left falls back to "/". Every other path ends in a return.
		while (true) {

			if (mCurrentFile == null)
				mCurrentFile = new File("/");

			if (!mCurrentFile.exists() || !mCurrentFile.isDirectory()) {
				mCurrentFile = mCurrentFile.getParentFile();
				continue;
			}

			mLblPath.setText(mCurrentFile.getAbsolutePath());

			// The header is rebuilt on each listing to match the mode: save mode adds the Save
			// button and the file name field.
			mTopPane.getChildren().clear();

			if (mIsSaveDialog) {
				mBtnSave.setText("Save");
				mTopPane.setLeft(mBtnSave);
				mTopPane.setCenter(mLblPath);
				mTopPane.setRight(mBtnExit);
				mTopPane.setBottom(mTextFileName);
			} else {
				mTopPane.setCenter(mLblPath);
				mTopPane.setRight(mBtnExit);
			}

			mFilesPane.getChildren().clear();

			// Root mode lists only the file system roots, each leading to a normal listing of that
			// root.
			if (showRoots) {
				for (final File root : mRoots) {
					Button btn = new Button();
					btn.setMnemonicParsing(false);
					btn.setAlignment(Pos.CENTER_LEFT);
					btn.setMaxWidth(Double.MAX_VALUE);
					btn.setGraphic(new ImageView(mImageFolder));
					btn.setText(" " + root.getAbsolutePath());
					mFilesPane.getChildren().add(btn);
					btn.setOnMouseClicked(new EventHandler<MouseEvent>() {

						@Override
						public void handle(MouseEvent event) {
							if (event.isStillSincePress()) {
								mCurrentFile = root;
								showFilesInPane(false);
							}
						}

					});

				}
				return;
			}

			// listFiles returns null for a folder that cannot be read, which then shows as empty;
			// sorting puts entries in path order.
			File[] files = mCurrentFile.listFiles();
			if (files == null)
				files = new File[0];

			Arrays.sort(files);

			// parent directory
			final File parent = mCurrentFile.getParentFile();
			if (parent != null) {
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new ImageView(mImageParent));
				btn.setText(" ..");
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {

					@Override
					public void handle(MouseEvent event) {

						// isStillSincePress skips releases that end a drag, so only a real click
						// navigates.
						if (event.isStillSincePress()) {
							mCurrentFile = parent;
							showFilesInPane(false);
						}
					}

				});
			} else { // virtual parent directory for root
				// At a root there is no parent, so the .. button opens the list of roots instead.
				mCurrentFile = mCurrentFile.getAbsoluteFile();
				if (mRoots.size() <= 0)
					return;
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new ImageView(mImageParent));
				btn.setText(" ..");
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {

					@Override
					public void handle(MouseEvent event) {
						if (event.isStillSincePress()) {
							showFilesInPane(true);
						}
					}

				});

			}

			// Folders are listed before files, and the extension filter applies only to files.
			for (File file : files) {
				if (!file.isDirectory())
					continue;
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new ImageView(mImageFolder));
				btn.setText(" " + file.getName());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {

					@Override
					public void handle(MouseEvent event) {

						if (event.isStillSincePress()) {
							mCurrentFile = file;
							showFilesInPane(false);
						}
					}

				});
			}

			for (File file : files) {
				if (file.isDirectory()) {
					continue;
				}
				if (hasMatchingExtention(file.getName())) {
					Button btn = new Button();
					btn.setMnemonicParsing(false);
					btn.setAlignment(Pos.CENTER_LEFT);
					btn.setMaxWidth(Double.MAX_VALUE);
					btn.setText(" " + file.getName());
					btn.setGraphic(new ImageView(mImageFile));
					mFilesPane.getChildren().add(btn);
					btn.setOnMouseClicked(new EventHandler<MouseEvent>() {

						@Override
						public void handle(MouseEvent event) {

							if (event.isStillSincePress()) {
								// In save mode a click only copies the name into the field; the
								// Save button still has to be pressed.
								if (mIsSaveDialog) {
									mTextFileName.setText(file.getName());
								} else {
									mSelectedFile = file;
									close();
								}
							}
						}

					});
				}
			}

			return;

		}

	}

}
