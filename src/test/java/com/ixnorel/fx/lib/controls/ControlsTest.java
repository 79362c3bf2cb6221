/*
 * Tests the JavaFX overlay controls on a scene whose root is a fresh BorderPane before each test.
 * While a control is open, overlay() checks the expected layering: the scene root is a StackPane
 * holding the original root, dimmed with Effects.BACKGROUND, beneath the control. assertRootBack
 * checks that closing the control puts the BorderPane back as root with no effect. Icon-only
 * buttons have empty text and are picked by position through graphicOnlyButtons, so their order
 * inside each control is part of what these tests expect.
 */
package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ControlsTest {
	BorderPane mRoot;
	Scene mScene;

	@BeforeEach
	void showRoot() throws Exception {
		mRoot = Fx.call(() -> new BorderPane(new Label("content")));
		mScene = Fx.show(mRoot).getScene();
	}

	/** The overlay shown over the dimmed root. */
	private Parent overlay() {
		// Throws ClassCastException when nothing is open, since the root is then the BorderPane
		// itself.
		StackPane stack = (StackPane) mScene.getRoot();
		assertSame(mRoot, stack.getChildren().get(0));
		assertSame(Effects.BACKGROUND, mRoot.getEffect());
		return (Parent) stack.getChildren().get(1);
	}

	private void assertRootBack() {
		assertSame(mRoot, mScene.getRoot());
		assertNull(mRoot.getEffect());
	}

	private static List<Button> graphicOnlyButtons(Parent parent) {
		return Fx.buttons(parent).stream().filter(button -> button.getText().isEmpty()).toList();
	}

	@Test
	void numberPadBuildsTheValueForTheListener() throws Exception {
		List<Double> values = new ArrayList<>();
		Fx.run(() -> DlgNumberInput.show(mScene, "Voltage", " V", 4.0, values::add));
		Parent pad = overlay();
		// Starting from 4.0, these keys and the second icon button must give 45.2 V: the test
		// expects 5 to extend the 4, the second point to be ignored and that button to drop the 7.
		for (String key : new String[] { "5", ".", "2", ".", "7" }) {
			Fx.click(Fx.button(pad, key));
		}
		Fx.click(graphicOnlyButtons(pad).get(1));
		assertTrue(Fx.call(() -> pad.lookupAll(".label").stream().anyMatch(label -> ((Label) label).getText().equals("45.2 V"))));
		Fx.click(Fx.button(pad, "OK"));
		assertEquals(List.of(45.2), values);
		assertRootBack();

		Fx.run(() -> DlgNumberInput.show(mScene, "Voltage", " V", 1.0, values::add));
		Fx.click(Fx.button(overlay(), "3"));
		// The first icon button must close the pad without calling the listener, so values keeps
		// its single entry.
		Fx.click(graphicOnlyButtons(overlay()).get(0));
		assertEquals(List.of(45.2), values);
		assertRootBack();

		// The Dlg is built under the German locale, whose decimal separator is a comma, yet the
		// pad must still offer "." and report 1.5 extended by 2 and 5 as 1.525.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		DlgNumberInput.Dlg dlg = Fx.call(DlgNumberInput.Dlg::new);
		Locale.setDefault(locale);
		dlg.show(mScene, "Voltage", " V", 1.5, values::add);
		Fx.flush();
		for (String key : new String[] { "2", ".", "5", "OK" }) {
			Fx.click(Fx.button(overlay(), key));
		}
		assertEquals(List.of(45.2, 1.525), values);
	}

	@Test
	void spinnerClampsThePadValueAndShowsTheUnit() throws Exception {
		DoubleSpinner spinner = new DoubleSpinner("Current", " A", 0, 10, 2.5, 0.1);
		Fx.run(() -> mRoot.setTop(spinner));
		Label label = (Label) spinner.getCenter();
		Fx.click(label);
		Parent pad = overlay();
		// Three presses of the second icon button are expected to clear "2.5", so keys 1 and 2
		// enter 12, which must show clamped to 10.
		for (int i = 0; i < 3; i++) {
			Fx.click(graphicOnlyButtons(pad).get(1));
		}
		for (String key : new String[] { "1", "2" }) {
			Fx.click(Fx.button(pad, key));
		}
		Fx.click(Fx.button(pad, "OK"));
		assertEquals("10 A", label.getText());
		Fx.run(() -> spinner.setDoubleValue(10.5));
		assertEquals(10.0, spinner.getDoubleValue());
		Fx.run(() -> spinner.setDoubleValue(3.33));
		// 3.33 must show as "3.3 A", while 10.0 showed as "10 A".
		assertEquals("3.3 A", label.getText());
	}

	@Test
	void multipleChoiceSelectsFromItsList() throws Exception {
		MultipleChoice<String> choice = new MultipleChoice<>("Mode", new String[] { "Auto", "Manual", "Off" });
		Fx.run(() -> mRoot.setTop(choice));
		assertEquals("Auto", choice.mLabel.getText());
		Fx.click(choice.mLabel);
		// An empty-text button is expected ahead of the three choices.
		assertEquals(List.of("", "Auto", "Manual", "Off"), Fx.buttons(overlay()).stream().map(Button::getText).toList());
		Fx.click(Fx.button(overlay(), "Manual"));
		assertEquals("Manual", choice.getValue());
		assertEquals("Manual", choice.mLabel.getText());
		assertRootBack();
		// A value outside the choices leaves the selection as it was; a new list keeps the
		// selection only while it still holds that value, otherwise its first entry shows.
		Fx.run(() -> choice.setValue("Nope"));
		assertEquals("Manual", choice.getValue());
		Fx.run(() -> choice.setChoices(List.of("Eco", "Manual")));
		assertEquals("Manual", choice.getValue());
		Fx.run(() -> choice.setChoices(List.of("Eco")));
		assertEquals("Eco", choice.mLabel.getText());
	}

	@Test
	void notificationsShowTheirTypeAndReportTheAnswer() throws Exception {
		List<Notification.Action> actions = new ArrayList<>();
		for (Notification.Type type : Notification.Type.values()) {
			Notification notification = new Notification(mScene, type, "Title " + type, "Message", actions::add);
			notification.show();
			Fx.flush();
			assertSame(notification, overlay());
			// UNDEFINED must have no icon image, and every other type must have one.
			assertEquals(type == Notification.Type.UNDEFINED, notification.mIcon.getImage() == null);
			assertEquals("Title " + type, notification.mLblTitle.getText());
			notification.setMessage("Changed");
			Fx.flush();
			assertEquals("Changed", notification.mLblMessage.getText());
			if (type == Notification.Type.CONFIRM) {
				Fx.click(Fx.button(notification, "YES"));
				notification.show();
				Fx.run(() -> Fx.button(notification, "NO").fire());
			} else if (type == Notification.Type.INFO) {
				Fx.click(graphicOnlyButtons(notification).get(0));
			} else {
				notification.hide();
			}
			Fx.flush();
			assertRootBack();
		}
		// The expected order follows Notification.Type's declaration order: hide() reports
		// UNDEFINED, INFO's icon button reports CLOSE, and CONFIRM, shown twice, reports YES then
		// NO, so INFO must be second of five types and CONFIRM last.
		assertEquals(List.of(Notification.Action.UNDEFINED, Notification.Action.CLOSE, Notification.Action.UNDEFINED,
				Notification.Action.UNDEFINED, Notification.Action.YES, Notification.Action.NO), actions);
	}

	@Test
	void progressShowsTextAndValueUntilHidden() throws Exception {
		NotificationProgress progress = new NotificationProgress(mScene);
		progress.show();
		progress.setText("Writing");
		progress.setProgressValue(0.5);
		Fx.flush();
		assertSame(progress, overlay());
		assertEquals("Writing", progress.getLabel().getText());
		assertEquals(0.5, progress.getProgress().getProgress());
		assertEquals(400, progress.getProgress().getMaxWidth());
		// A non-null scene shows the progress bar is attached while the notification is displayed.
		assertNotNull(progress.getProgress().getScene());
		progress.hide();
		Fx.flush();
		assertRootBack();
	}
}
