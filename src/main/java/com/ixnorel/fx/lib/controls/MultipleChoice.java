/*
 * A bordered label showing the selected item of a list; clicking it opens a scrolling column of
 * buttons, one per choice, above the dimmed scene. The selection starts at the first choice.
 * setValue accepts only members of the list, and setChoices keeps the current selection if it is
 * still present. Each click builds a fresh DlgMultipleChoice from the current choices, and its
 * show and hide swap the scene root as the number pad does. A choice button writes the selection
 * and label straight into the enclosing control.
 */
package com.ixnorel.fx.lib.controls;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class MultipleChoice<T> extends BorderPane {

	String mName;
	List<T> mChoices;

	T mSelectedItem;
	Label mLabel = new Label();

	public MultipleChoice(String pName, T[] pChoices) {
		mName = pName;
		// Arrays.asList gives a fixed-size list backed by the array, so later writes to array
		// entries show through.
		mChoices = Arrays.asList(pChoices);
		init();

	}

	public MultipleChoice(String pName, List<T> pChoices) {
		mName = pName;
		mChoices = pChoices;
		init();
	}

	public void setChoices(List<T> pChoices) {
		mChoices = pChoices;

		// Matching uses equals. For an empty list get(0) throws, which lands in the catch and
		// blanks the label.
		if (pChoices.contains(mSelectedItem)) {
			mLabel.setText(mSelectedItem.toString());
		} else {
			try {
				mSelectedItem = pChoices.get(0);
				mLabel.setText(mSelectedItem.toString());
			} catch (Exception e) {
				mLabel.setText("");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Items not in the list are ignored, and so is null unless the list contains it.
	 */
	public void setValue(T pValue) {
		if (mChoices.contains(pValue)) {
			mSelectedItem = pValue;
			mLabel.setText(pValue.toString());
		}
	}

	public T getValue() {
		return mSelectedItem;
	}

	/**
	 * An empty list leaves the selection null and the label blank. A null list throws in size(),
	 * which is caught, and the pane is still built.
	 */
	private void init() {
		try {
			if (mChoices.size() > 0) {
				mSelectedItem = mChoices.get(0);
				mLabel.setText(mSelectedItem.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initPane();
	}

	private void initPane() {
		setStyle("-fx-border-width: 1; -fx-border-style: solid;" + //
				"-fx-border-radius: 4.0 4.0 4.0 4.0;" + //
				"-fx-background-radius: 4.0 4.0 4.0 4.0;");

		setCenter(mLabel);
		mLabel.setMaxWidth(Double.MAX_VALUE);
		mLabel.setAlignment(Pos.CENTER);
		mLabel.setPadding(new Insets(4, 4, 4, 4));

		mLabel.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// No dialog opens without choices.
				if (mChoices == null)
					return;
				if (mChoices.size() <= 0)
					return;
				new DlgMultipleChoice(getScene()).show();
			}
		});
	}

	public class DlgMultipleChoice extends FlowPane {

		Scene mScene;

		ImageView mIcon;

		ImageView mImageExit;

		Parent mPreviousParent;

		Effect mPreviousEffect;

		StackPane mStackPane;

		Label mTextName;

		/**
		 * Built anew on each click, so the buttons reflect mChoices at that moment and the height
		 * limit reflects the scene's current height.
		 */
		public DlgMultipleChoice(Scene pScene) {

			mScene = pScene;

			this.setOrientation(Orientation.VERTICAL);
			this.setColumnHalignment(HPos.CENTER); // align all columns in the flow center
			this.setRowValignment(VPos.CENTER); // align all rows in the flow center
			this.setAlignment(Pos.CENTER);

			final GridPane gridPane = new GridPane();
			gridPane.setHgap(2);
			gridPane.setVgap(2);
			gridPane.setMaxWidth(Double.MAX_VALUE);
			gridPane.setMaxHeight(Double.MAX_VALUE);
			gridPane.getStyleClass().add("pane-drop-shadow");

			mImageExit = new ImageView(new Image(getClass().getClassLoader().getResource("com/ixnorel/fx/resources/icons/icon-exit.png").toExternalForm()));

			Button btnExit = new Button();
			GridPane.setHalignment(btnExit, HPos.RIGHT);
			btnExit.setMinSize(56, 32);
			btnExit.setGraphic(mImageExit);
			btnExit.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					hide();
				}
			});
			gridPane.add(btnExit, 0, 0);

			mTextName = new Label("...");
			mTextName.setAlignment(Pos.CENTER);
			mTextName.setMinSize(128, 32);
			GridPane.setHalignment(mTextName, HPos.CENTER);
			gridPane.add(mTextName, 0, 1);

			final VBox paneButtons = new VBox();
			paneButtons.setBackground(Background.EMPTY);
			paneButtons.setStyle("-fx-background-color: rgba(0, 0, 0, 255);");
			paneButtons.setSpacing(2);

			// Each handler captures its own choice.
			for (final T choice : mChoices) {
				Button btn = new Button(choice.toString());
				btn.setMinSize(128, 32);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setOnMouseClicked(new EventHandler<Event>() {
					@Override
					public void handle(Event event) {
						// Writes the enclosing control's fields directly; the membership check is
						// unneeded because the choice comes from the list.
						mSelectedItem = choice;
						mLabel.setText(choice.toString());
						hide();
					}
				});
				paneButtons.getChildren().add(btn);
			}

			ScrollPane scrollButtons = new ScrollPane(paneButtons);
			scrollButtons.setFitToWidth(true);
			scrollButtons.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			GridPane.setHgrow(scrollButtons, Priority.ALWAYS);
			gridPane.add(scrollButtons, 0, 2);
			// Caps the grid at 96% of the scene height minus 64. A 600 px scene gives (600 - 64) ×
			// 0.96 = 514.56, and longer lists scroll.
			gridPane.setMaxHeight((mScene.getHeight() - 64) * 0.96);

			getChildren().add(gridPane);
		}

		public void show() {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					// Saves the root and its effect for hide, then layers this dialog above the
					// dimmed root.
					mPreviousParent = mScene.getRoot();
					mPreviousEffect = mPreviousParent.getEffect();
					mPreviousParent.setEffect(Effects.BACKGROUND);

					mStackPane = new StackPane();
					mStackPane.getChildren().add(mPreviousParent);
					mStackPane.getChildren().add(DlgMultipleChoice.this);

					mScene.setRoot(mStackPane);

					mTextName.setText(mName);
				}
			});
		}

		public void hide() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// The old root is detached from the StackPane before it becomes the scene root
					// again.
					mPreviousParent.setEffect(mPreviousEffect);
					mStackPane.getChildren().remove(mPreviousParent);
					mScene.setRoot(mPreviousParent);
				}
			});
		}
	}

}
