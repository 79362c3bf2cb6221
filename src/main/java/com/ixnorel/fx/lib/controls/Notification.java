/*
 * Builds a message panel and shows it by wrapping the scene's current root in a StackPane with the
 * panel layered on top, then puts the old root back on hide. show and hide both post their scene
 * changes with Platform.runLater, so hide must follow show for the saved root, effect and stack
 * pane to be set. Each button records an Action in mAction and calls hide, which passes that
 * action to the optional Listener once the old root is restored. A null scene makes show and hide
 * skip all scene changes.
 */
package com.ixnorel.fx.lib.controls;

import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class Notification extends FlowPane {

	public enum Type {
		UNDEFINED, INFO, WARNING, ERROR, CONFIRM
	}

	public enum Action {
		CLOSE, YES, NO, UNDEFINED
	}

	public interface Listener {
		void onClose(Action action);
	}

	Scene mScene;
	ImageView mIcon;
	Label mLblTitle;
	Label mLblMessage;
	ImageView mImageExit;

	/**
	 * Root and its effect saved by show and put back by hide; mStackPane is the temporary root
	 * holding both the old root and this panel.
	 */
	Parent mPreviousParent;
	Effect mPreviousEffect;
	StackPane mStackPane;

	Semaphore mSema = new Semaphore(0);
	Listener mListener = null;
	/**
	 * Set by the pressed button before hide; stays UNDEFINED when hide is called directly, and
	 * that is the value the listener then receives.
	 */
	Action mAction = Action.UNDEFINED;

	/*
	 * Shows the notification on top of the scene, blurring the previous root.
	 */
	public static void showNotification(Scene scene, Type type, String title, String message, Listener listener) {
		Notification notification = new Notification(scene, type, title, message, listener);
		notification.show();
	}
	public static void showNotification(Scene scene, Type type, String title, String message) {
		Notification notification = new Notification(scene, type, title, message, null);
		notification.show();
	}
	
	public Notification(Scene scene, Type type, String title, String message, Listener listener) {

		mScene = scene;
		mListener = listener;

		setOrientation(Orientation.VERTICAL);
		setColumnHalignment(HPos.CENTER);
		setRowValignment(VPos.CENTER);
		setAlignment(Pos.CENTER);

		GridPane gridPane = new GridPane();
		gridPane.setHgap(8);
		gridPane.setVgap(8);
		gridPane.setMaxWidth(Double.MAX_VALUE);
		gridPane.setMaxHeight(Double.MAX_VALUE);
		gridPane.getStyleClass().add("pane-drop-shadow");

		mIcon = new ImageView();
		// Grid layout: row 0 holds the title across columns 0-1 and the exit button in column 3,
		// row 1 the icon in column 0 and the message across columns 1-3, row 2 the YES and NO
		// buttons for CONFIRM.
		gridPane.add(mIcon, 0, 1, 1, 1);

		mLblTitle = new Label(title);
		gridPane.add(mLblTitle, 0, 0, 2, 1);

		mImageExit = new ImageView(new Image(
				this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png")));
		Button btnExit = new Button();
		btnExit.setGraphic(mImageExit);
		btnExit.setOnMouseClicked(new EventHandler<Event>() {
			public void handle(Event event) {
				mAction = Action.CLOSE;
				hide();
			};
		});
		gridPane.add(btnExit, 3, 0, 1, 1);
		GridPane.setHalignment(btnExit, HPos.RIGHT);

		mLblMessage = new Label(message);
		mLblMessage.wrapTextProperty().set(true);
		mLblMessage.setMaxWidth(Double.MAX_VALUE);
		mLblMessage.setMaxHeight(Double.MAX_VALUE);
		gridPane.add(mLblMessage, 1, 1, 3, 1);

		// UNDEFINED falls to default and leaves the icon empty.
		switch (type) {
		case INFO:
			mIcon.setImage(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-information.png")));
			break;
		case WARNING:
			mIcon.setImage(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-warning.png")));
			break;
		case ERROR:
			mIcon.setImage(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-error.png")));
			break;
		case CONFIRM:
			mIcon.setImage(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-confirm.png")));
			break;
		default:
		}

		// Only CONFIRM gets answer buttons; other types close through the exit button or a direct
		// hide call.
		switch (type) {
		case CONFIRM:
			Button btnYes = new Button("YES");
			btnYes.setOnMouseClicked(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent event) {
					mAction = Action.YES;
					hide();
				}
			});
			GridPane.setHalignment(btnYes, HPos.LEFT);
			gridPane.add(btnYes, 1, 2);
			Button btnNo = new Button("NO");
			btnNo.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					mAction = Action.NO;
					hide();
				}
			});
			GridPane.setHalignment(btnNo, HPos.RIGHT);
			gridPane.add(btnNo, 3, 2, 1, 1);
			break;
		default:
		}

		ColumnConstraints col = new ColumnConstraints();
		col.setHgrow(Priority.ALWAYS);
		// The same constraint object fills all four columns, so each column grows equally when the
		// grid is wider than its content.
		gridPane.getColumnConstraints().addAll(col, col, col, col);

		getChildren().add(gridPane);

	}

	public void show() {

		if (mScene == null)
			return;

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Runs on the FX thread; the old root sits below this panel in the stack pane, so
				// it stays visible under it with Effects.BACKGROUND applied.
				mPreviousParent = mScene.getRoot();
				mPreviousEffect = mPreviousParent.getEffect();
				mPreviousParent.setEffect(Effects.BACKGROUND);

				mStackPane = new StackPane();
				mStackPane.getChildren().add(mPreviousParent);
				mStackPane.getChildren().add(Notification.this);

				mScene.setRoot(mStackPane);

			}

		});
	}

	public void hide() {
		// Released on every call, before the null-scene check.
		mSema.release();

		if (mScene == null)
			return;

		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				mPreviousParent.setEffect(mPreviousEffect);
				// The old root must leave the stack pane before it can become the scene root
				// again, as a node can have only one parent.
				mStackPane.getChildren().remove(mPreviousParent);
				mScene.setRoot(mPreviousParent);

				// The listener runs after the scene is restored, so the root it sees is the
				// original one.
				if (mListener != null)
					mListener.onClose(mAction);
			}

		});

	}
	public void setMessage(String text) {
		// Posted to the FX thread so the text can be changed from a background thread.
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				mLblMessage.setText(text);
				
			}
		});
		
	}

	
}
