package com.ixnorel.lib.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the option-pane dialogs that the code under test shows, as a user would.
 */
public class SwingDialogs {

	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/** The showing dialog whose message contains the text, waiting up to ten seconds. */
	public static JDialog waitFor(String message) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					for (JOptionPane pane : find((JDialog) window, JOptionPane.class)) {
						if (String.valueOf(pane.getMessage()).contains(message)) {
							return (JDialog) window;
						}
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No dialog saying " + message);
	}

	/**
	 * Types the text, if any, in the dialog that says message and clicks its button. The click
	 * waits for the events of the dialog's opening, since the option pane clears its value when it
	 * hears it was shown.
	 */
	public static void answer(String message, String text, String button) throws Exception {
		JDialog dialog = waitFor(message);
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) {
				find(dialog, JTextField.class).get(0).setText(text);
			}
			find(dialog, AbstractButton.class).stream().filter(candidate -> candidate.getText().equals(button)).findFirst()
					.orElseThrow(() -> new AssertionError("No button " + button)).doClick();
		});
	}
}
