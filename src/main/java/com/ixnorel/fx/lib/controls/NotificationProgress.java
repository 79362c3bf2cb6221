/*
 * Shows a label and progress bar layered over the scene's current root and restores that root on
 * hide, wrapping and unwrapping it in a StackPane the same way Notification does. Every change to
 * the scene and the controls is posted with Platform.runLater, so setText and setProgressValue can
 * be called from worker threads, while show must run before hide so the saved root and stack pane
 * exist.
 */
package com.ixnorel.fx.lib.controls;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.Effect;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class NotificationProgress extends FlowPane {

	Scene mScene;

	Label mLabel;
	ProgressBar mProgress;

	Parent mPreviousParent;
	Effect mPreviousEffect;
	StackPane mStackPane;

	public NotificationProgress(Scene scene) {
		
		setOrientation(Orientation.VERTICAL);
		setColumnHalignment(HPos.CENTER);
		setRowValignment(VPos.CENTER);
		setAlignment(Pos.CENTER);

		mScene = scene;

		GridPane gridPane = new GridPane();
		gridPane.getStyleClass().add("pane-drop-shadow");

		mLabel = new Label();
		gridPane.add(mLabel, 0, 0);
		// The no-argument ProgressBar starts indeterminate until setProgressValue supplies a
		// value.
		mProgress = new ProgressBar();
		gridPane.add(mProgress, 0, 1);

		getChildren().add(gridPane);

	}

	public void show() {

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				mPreviousParent = mScene.getRoot();
				// The bar is fixed to half the scene width at show time, e.g. an 800 px scene
				// gives a 400 px bar; later resizes do not change it.
				double width = mScene.getWidth() / 2;
				mProgress.setMinWidth(width);
				mProgress.setMaxWidth(width);
				mPreviousEffect = mPreviousParent.getEffect();
				mPreviousParent.setEffect(Effects.BACKGROUND);

				mStackPane = new StackPane();
				mStackPane.getChildren().add(mPreviousParent);
				mStackPane.getChildren().add(NotificationProgress.this);

				mScene.setRoot(mStackPane);

			}

		});
	}

	public void hide() {

		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				mPreviousParent.setEffect(mPreviousEffect);
				// Removing the old root from the stack pane first lets it become the scene root
				// again.
				mStackPane.getChildren().remove(mPreviousParent);
				mScene.setRoot(mPreviousParent);

			}

		});

	}

	/**
	 * Returns the live control; changes made through it must happen on the FX thread.
	 */
	public Label getLabel() {
		return mLabel;
	}

	public ProgressBar getProgress() {
		return mProgress;
	}

	public void setText(final String text) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				mLabel.setText(text);
			}
		});
	}

	public void setProgressValue(final double value) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				mProgress.setProgress(value);
			}
		});
		
	}

}
