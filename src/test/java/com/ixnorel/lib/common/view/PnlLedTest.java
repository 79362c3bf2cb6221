/*
 * Checks that each LED state runs its own JavaFX transition and stops the other three. The LED is
 * built in a Swing frame on the Swing thread, while its transitions are driven and read on the FX
 * thread.
 */
package com.ixnorel.lib.common.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.fx.lib.controls.Fx;

import java.awt.Color;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.animation.Animation;

import org.junit.jupiter.api.Test;

class PnlLedTest {

	/** Status of blink, blink fast, on and off transitions. */
	private static List<Animation.Status> statuses(PnlLed led) throws Exception {
		return Fx.call(() -> List.of(led.getTransitionBlink().getStatus(), led.getTransitionBlinkFast().getStatus(),
				led.getTransitionOn().getStatus(), led.getTransitionOff().getStatus()));
	}

	@Test
	void eachStateRunsItsOwnTransition() throws Exception {
		// A one-element array lets the Swing lambda hand the LED back, since a local variable used
		// in a lambda cannot be assigned.
		PnlLed[] led = new PnlLed[1];
		// Touching Fx first runs its static startup of the JavaFX platform before the LED is built
		// on the Swing thread.
		Fx.flush();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("LED");
			led[0] = new PnlLed(Color.GREEN);
			frame.add(led[0]);
			frame.pack();
			frame.setVisible(true);
		});
		Animation.Status running = Animation.Status.RUNNING, stopped = Animation.Status.STOPPED;
		// Each setter runs on the FX thread, and the status check after it shows exactly one of
		// the four transitions running.
		Fx.run(led[0]::setBlink);
		assertEquals(List.of(running, stopped, stopped, stopped), statuses(led[0]));
		Fx.run(led[0]::setBlinkFast);
		assertEquals(List.of(stopped, running, stopped, stopped), statuses(led[0]));
		Fx.run(led[0]::setOn);
		assertEquals(List.of(stopped, stopped, running, stopped), statuses(led[0]));
		Fx.run(led[0]::setOff);
		assertEquals(List.of(stopped, stopped, stopped, running), statuses(led[0]));
	}
}
