package com.ixnorel.fx.lib.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Runs JavaFX code for the tests and drives controls with events fired on their nodes.
 */
public class Fx {
	static {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException e) {
			// Already started
		}
		Platform.setImplicitExit(false);
	}

	/** Waits until what was posted to the FX thread so far has run. */
	public static void flush() throws Exception {
		FutureTask<Void> task = new FutureTask<>(() -> null);
		Platform.runLater(task);
		task.get(10, TimeUnit.SECONDS);
	}

	/** Runs the task on the FX thread, then waits for what it posted. */
	public static <T> T call(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		T result = future.get(10, TimeUnit.SECONDS);
		flush();
		return result;
	}

	public static void run(Runnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/** A shown 800 x 600 stage holding root. */
	public static Stage show(Parent root) throws Exception {
		return call(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 800, 600));
			stage.show();
			return stage;
		});
	}

	/** Fires a mouse event at the local point of the node, on the FX thread. */
	public static void mouse(Node node, EventType<MouseEvent> type, double x, double y) throws Exception {
		run(() -> {
			Point2D scene = node.localToScene(x, y);
			Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false,
					false, true, false, false, false, false, true, null));
		});
	}

	public static void click(Node node) throws Exception {
		mouse(node, MouseEvent.MOUSE_CLICKED, 1, 1);
	}

	/** The buttons under root, in scene-graph order. */
	public static List<Button> buttons(Node root) {
		List<Button> found = new ArrayList<>();
		if (root instanceof Button) {
			found.add((Button) root);
		}
		if (root instanceof ScrollPane) {
			found.addAll(buttons(((ScrollPane) root).getContent()));
		} else if (root instanceof Parent) {
			for (Node child : ((Parent) root).getChildrenUnmodifiable()) {
				found.addAll(buttons(child));
			}
		}
		return found;
	}

	/** The first button under root with this text. */
	public static Button button(Node root, String text) {
		return buttons(root).stream().filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
	}
}
