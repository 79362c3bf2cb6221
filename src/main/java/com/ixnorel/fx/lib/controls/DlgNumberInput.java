/*
 * Shows a modal on-screen number pad over a scene and reports the typed value to a listener. One
 * shared Dlg is built once and reused. show stores the name, unit, starting value and listener,
 * then on the JavaFX thread stacks the pad above the scene's dimmed root. Each key press edits a
 * text buffer that is reparsed into mValue. OK hands mValue to the listener, and hide puts the old
 * root and its effect back, so show and hide must alternate.
 */
package com.ixnorel.fx.lib.controls;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.application.Platform;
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
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class DlgNumberInput {

	public static interface Listener {
		public void onFinished(double pNumber);
	}

	/**
	 * Created at class load, so every caller shares this one pad; its listener, value and saved
	 * root belong to whichever show ran last.
	 */
	static Dlg sDlg = new Dlg();

	static class Dlg extends FlowPane {

		Scene mScene;
		Parent mPreviousParent;
		Effect mPreviousEffect;
		StackPane mStackPane;
		Label mTextName;
		Label mTextValue;

		String mStrName;
		/**
		 * Digits typed so far, without the unit; an empty string stands for zero.
		 */
		String mStrValue;
		String mStrUnit;

		Listener mListener;

		double mValue;

		/**
		 * Gates the point key: a point is appended only while this is true.
		 */
		boolean mHasDecimal = true;

		// The pad's decimal key is a point, whatever the default locale.
		public final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

		class Key {

			String mLabel;
			char mValue;

			public Key(String pLabel, char pValue) {
				mLabel = pLabel;
				mValue = pValue;
			}

			public String getLabel() {
				return mLabel;
			}

			public char getValue() {
				return mValue;
			}
		}

		/**
		 * Order matters: the loop puts entry i at column i % 3 and row 3 + i / 3, so 1-2-3 fill
		 * row 3, 7-8-9 fill row 5, and ".", "0" and Back fill row 6.
		 */
		private final Key[] KEYS = { new Key("1", '1'), new Key("2", '2'), new Key("3", '3'), new Key("4", '4'),
				new Key("5", '5'), new Key("6", '6'), new Key("7", '7'), new Key("8", '8'), new Key("9", '9'),
				new Key(".", '.'), new Key("0", '0'), new Key("Back", '\b') };

		public Dlg() {

			this.setOrientation(Orientation.VERTICAL);
			this.setColumnHalignment(HPos.CENTER); // align all columns in the flow center
			this.setRowValignment(VPos.CENTER); // align all rows in the flow center
			this.setAlignment(Pos.CENTER);

			GridPane gridPane = new GridPane();
			gridPane.setHgap(2);
			gridPane.setVgap(2);
			gridPane.setMaxWidth(Double.MAX_VALUE);
			gridPane.setMaxHeight(Double.MAX_VALUE);
			gridPane.getStyleClass().add("pane-drop-shadow");

			Button btnOk = new Button("OK");
			btnOk.setMinSize(56, 32);
			// mValue already holds the parse of the latest accepted buffer, so OK needs no
			// parsing; with a null listener it just closes.
			btnOk.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					if (mListener != null)
						mListener.onFinished(mValue);
					hide();
				}
			});
			gridPane.add(btnOk, 0, 0);

			mTextName = new Label("...");
			mTextName.setAlignment(Pos.CENTER);
			mTextName.setMinHeight(32);
			mTextName.setMaxWidth(156);
			GridPane.setHalignment(mTextName, HPos.CENTER);
			gridPane.add(mTextName, 0, 1, 3, 1);

			mTextValue = new Label("...");
			mTextValue.setAlignment(Pos.CENTER);
			mTextValue.setMinHeight(32);
			mTextValue.setMaxWidth(162);
			mTextValue.setStyle("-fx-border-color: white;");
			GridPane.setHalignment(mTextValue, HPos.CENTER);
			gridPane.add(mTextValue, 0, 2, 3, 1);

			Button btnExit = new Button();
			btnExit.setMinSize(56, 32);
			btnExit.setGraphic(new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png"))));
			// Exit closes without calling the listener, so the caller's value stays unchanged.
			btnExit.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					hide();
				}
			});
			gridPane.add(btnExit, 2, 0);

			int index = 0;
			for (final Key key : KEYS) {
				Button btn = new Button(key.getLabel());
				// The Back key is found by its label, case-insensitively, and shows an icon
				// instead of text.
				if (key.getLabel().compareToIgnoreCase("Back") == 0) {
					btn.setText("");
					btn.setGraphic(new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-back.png"))));
				}
				btn.setMinSize(56, 32);
				btn.setOnMouseClicked(new EventHandler<Event>() {

					@Override
					public void handle(Event arg0) {

						// Edits a copy, so a buffer that fails to parse leaves mStrValue and
						// mValue as they were.
						String str = mStrValue;

						// Backspace on an empty buffer leaves it empty.
						if (key.getValue() == '\b') {
							if (str.length() > 0)
								str = str.substring(0, str.length() - 1);
						} else if (key.getValue() == '.') {
							// Only one point is allowed: pressing "." on "1.5" keeps "1.5".
							if (!str.contains(".") && mHasDecimal)
								str += '.';
						} else {
							str += key.getValue();
						}

						// An empty buffer shows only the unit and resets the value to zero.
						if (str.length() <= 0) {

							mStrValue = "";
							mTextValue.setText(mStrUnit);
							mValue = 0.f;

						} else {
							try {
								// The Locale.ROOT symbols make "." the decimal separator. "12."
								// parses to 12.0 while the buffer keeps the point, so a following
								// "5" yields "12.5". If parsing throws, the key press is dropped.
								mValue = DECIMAL_FORMAT.parse(str).doubleValue();
								mStrValue = str;
								mTextValue.setText(mStrValue + mStrUnit);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
				gridPane.add(btn, index % 3, 3 + index / 3);
				index++;
			}

			getChildren().add(gridPane);
		}

		/**
		 * The arguments are stored at once, but the scene is changed later on the JavaFX
		 * application thread through runLater.
		 */
		public void show(Scene pScene, String pStrName, String pStrUnit, double pPreviousValue, Listener pListener) {
			mScene = pScene;
			mStrName = pStrName;
			mStrUnit = pStrUnit;
			mValue = pPreviousValue;
			mListener = pListener;

			Platform.runLater(new Runnable() {

				@Override
				public void run() {

					// The current root and its effect are saved for hide. The root then becomes
					// the bottom layer of a new StackPane, with the pad above it.
					mPreviousParent = mScene.getRoot();
					mPreviousEffect = mPreviousParent.getEffect();
					mPreviousParent.setEffect(Effects.BACKGROUND);

					mStackPane = new StackPane();
					mStackPane.getChildren().add(mPreviousParent);
					mStackPane.getChildren().add(Dlg.this);

					mScene.setRoot(mStackPane);

					mTextName.setText(mStrName);

					// Seeds the buffer from the start value with at most three decimals, so 3.0
					// becomes "3" and 1.23456 becomes "1.235". Typed digits are appended to that
					// text.
					mStrValue = DECIMAL_FORMAT.format(mValue);
					mTextValue.setText(mStrValue + mStrUnit);
				}
			});

		}

		/**
		 * The old root is removed from the StackPane before setRoot, because a node already inside
		 * a scene graph cannot become a scene root.
		 */
		public void hide() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mPreviousParent.setEffect(mPreviousEffect);
					mStackPane.getChildren().remove(mPreviousParent);
					mScene.setRoot(mPreviousParent);
				}
			});
		}
	}

	/**
	 * Static entry point; every call reuses the single shared pad.
	 */
	public static void show(Scene pScene, String pStrName, String pStrUnit, double pPreviousValue, Listener pListener) {

		sDlg.show(pScene, pStrName, pStrUnit, pPreviousValue, pListener);
	}
}
