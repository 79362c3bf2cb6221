/*
 * Shows a round indicator lamp in a Swing panel by hosting a transparent JavaFX scene with one
 * gradient-filled circle inside a JFXPanel. The lamp's look comes only from the circle's opacity:
 * 1.0 reads as lit and 0.2 as dim. Four prebuilt fade and pause animations move the circle between
 * these two levels. The setters keep mState matched to whichever animation is running.
 */
package com.ixnorel.lib.common.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import javax.swing.JPanel;

public class PnlLed extends JPanel {
	private static final long serialVersionUID = 4312315355897419203L;

	public enum State {
		OFF,
		ON,
		BLINK,
		BLINK_FAST
	}

	private Color mColor;
	private Circle mCircle;
	private SequentialTransition mTransitionBlink;
	private SequentialTransition mTransitionBlinkFast;
	private FadeTransition mTransitionOn;
	private FadeTransition mTransitionOff;
	State mState;

	public PnlLed(Color color) {
		mColor = color;
		initComponents();
		setPreferredSize(new Dimension(32, 32));
	}

	private void initComponents() {
		JFXPanel fxPanel = new JFXPanel();
		BorderPane root = new BorderPane();
		root.setBackground(Background.EMPTY);

		Scene scene = new Scene(root);
		scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

		// Converts the AWT color to JavaFX components in the range 0 to 1 at three opacities. The
		// gradient uses them as stops: full at the centre, 0.9 at 80% of the radius and 0.4 at the
		// edge. Its 14-pixel radius matches the circle's radius.
		javafx.scene.paint.Color color1 = new javafx.scene.paint.Color(mColor.getRed() / 255.0, mColor
		        .getGreen() /
		        255.0, mColor.getBlue() / 255.0, 1);
		javafx.scene.paint.Color color2 = new javafx.scene.paint.Color(mColor.getRed() / 255.0, mColor
		        .getGreen() /
		        255.0, mColor.getBlue() / 255.0, 0.9);
		javafx.scene.paint.Color color3 = new javafx.scene.paint.Color(mColor.getRed() / 255.0, mColor
		        .getGreen() /
		        255.0, mColor.getBlue() / 255.0, 0.4);
		RadialGradient gradient = new RadialGradient(0, .1, 0, 0, 14, false, CycleMethod.NO_CYCLE,
		        new Stop(0, color1),
		        new Stop(.8, color2),
		        new Stop(1, color3));
		mCircle = new Circle(14, gradient);
		root.setCenter(mCircle);

		fxPanel.setScene(scene);

		setLayout(new GridLayout(1, 1));
		add(fxPanel);

		// Blink transition
		PauseTransition pt1 = new PauseTransition(new Duration(400));
		FadeTransition ft1 = new FadeTransition(new Duration(100), mCircle);
		ft1.setFromValue(.2);
		ft1.setToValue(1.0);
		PauseTransition pt2 = new PauseTransition(new Duration(400));
		FadeTransition ft2 = new FadeTransition(new Duration(100), mCircle);
		ft2.setFromValue(1.0);
		ft2.setToValue(0.2);
		// One blink period is 400 + 100 + 400 + 100 = 1000 ms: a dim pause, a fade up to full
		// opacity, a lit pause, then a fade back to 0.2. It repeats until stopped.
		mTransitionBlink = new SequentialTransition(pt1, ft1, pt2, ft2);
		mTransitionBlink.setCycleCount(Animation.INDEFINITE);

		// Blink fast transition
		PauseTransition pt11 = new PauseTransition(new Duration(200));
		FadeTransition ft11 = new FadeTransition(new Duration(50), mCircle);
		ft11.setFromValue(.2);
		ft11.setToValue(1.0);
		PauseTransition pt21 = new PauseTransition(new Duration(200));
		FadeTransition ft21 = new FadeTransition(new Duration(50), mCircle);
		ft21.setFromValue(1.0);
		ft21.setToValue(0.2);
		// Same shape at half the timings, giving a 500 ms period.
		mTransitionBlinkFast = new SequentialTransition(pt11, ft11, pt21, ft21);
		mTransitionBlinkFast.setCycleCount(Animation.INDEFINITE);

		// On transition
		mTransitionOn = new FadeTransition(new Duration(100), mCircle);
		mTransitionOn.setFromValue(.2);
		mTransitionOn.setToValue(1.0);

		// Off transition
		mTransitionOff = new FadeTransition(new Duration(100), mCircle);
		mTransitionOff.setFromValue(1.0);
		mTransitionOff.setToValue(0.2);
		// Played at construction so the lamp starts dimmed; since mState is then OFF, a first
		// setOff call does nothing.
		mTransitionOff.play();

		mState = State.OFF;
	}

	/**
	 * Replaces the gradient with a flat fill at 0.4 alpha. The animations keep working because
	 * they change opacity, not fill.
	 */
	public void setColor(Color color) {
		mColor = color;
		mCircle.setFill(new javafx.scene.paint.Color(mColor.getRed() / 255.0, mColor.getGreen() / 255.0, mColor
		        .getBlue() / 255.0, .4));
	}

	/**
	 * Each setter acts only when the state changes, stopping the other animations and playing its
	 * own. The fades have fixed from-values, so setOn after a stopped blink jumps to 0.2 and fades
	 * up to 1.0 in 100 ms.
	 */
	public void setOn() {
		if (mState != State.ON) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.stop();
			mTransitionOn.play();
			mTransitionOff.stop();
			mState = State.ON;
		}
	}

	public void setOff() {
		if (mState != State.OFF) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.stop();
			mTransitionOn.stop();
			mTransitionOff.play();
			mState = State.OFF;
		}
	}

	public void setBlink() {
		if (mState != State.BLINK) {
			mTransitionBlink.play();
			mTransitionBlinkFast.stop();
			mTransitionOn.stop();
			mTransitionOff.stop();
			mState = State.BLINK;
		}
	}

	public void setBlinkFast() {
		if (mState != State.BLINK_FAST) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.play();
			mTransitionOn.stop();
			mTransitionOff.stop();
			mState = State.BLINK_FAST;
		}
	}

	/**
	 * Returns the same instances the setters start and stop, so changes made through these getters
	 * affect the lamp's behaviour.
	 */
	public SequentialTransition getTransitionBlink() {
		return mTransitionBlink;
	}

	public SequentialTransition getTransitionBlinkFast() {
		return mTransitionBlinkFast;
	}

	public FadeTransition getTransitionOn() {
		return mTransitionOn;
	}

	public FadeTransition getTransitionOff() {
		return mTransitionOff;
	}
}
