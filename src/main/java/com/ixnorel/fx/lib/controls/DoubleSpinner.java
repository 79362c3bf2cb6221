/*
 * A bordered label showing a bounded number that opens the shared number pad when clicked. The
 * value, minimum and maximum are held as long counts of mValueMultiplier steps, rounded in the
 * constructor. Values entered on the pad are clamped to the range, while setDoubleValue ignores
 * out-of-range input. The nested timer calls an action repeatedly with a growing step.
 */
package com.ixnorel.fx.lib.controls;

import com.ixnorel.lib.modbus.model.ModbusField;

import javafx.animation.AnimationTimer;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

public class DoubleSpinner extends BorderPane {

	String mStrName;
	String mStrUnit = "";
	/**
	 * Scaled count: with multiplier 0.1, the value 2.5 is stored as 25.
	 */
	long mValue;
	long mValueMin;
	long mValueMax;
	double mValueMultiplier;

	private Label mLabel;

	public DoubleSpinner(String pStrName, String pStrUnit, //
			double pMin, double pMax, double pPreviousValue, double pValueMultiplier) {

		setStyle("-fx-border-width: 1; -fx-border-style: solid;" + //
				"-fx-border-radius: 4.0 4.0 4.0 4.0;" + //
				"-fx-background-radius: 4.0 4.0 4.0 4.0;");

		mStrName = pStrName;
		mStrUnit = pStrUnit;
		mValueMultiplier = pValueMultiplier;
		// Rounding uses mValueMultiplier, so it must be assigned before these three conversions.
		mValueMin = getLongRepresentation(pMin);
		mValueMax = getLongRepresentation(pMax);
		mValue = getLongRepresentation(pPreviousValue);

		mLabel = new Label("...");

		mLabel.setAlignment(Pos.CENTER);
		mLabel.setMaxHeight(Double.MAX_VALUE);
		mLabel.setMaxWidth(Double.MAX_VALUE);
		mLabel.setPadding(new Insets(4, 4, 4, 4));
		mLabel.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// The pad opens with the current value as its starting text.
				DlgNumberInput.show(getScene(), mStrName, mStrUnit, getDoubleValue(), new DlgNumberInput.Listener() {
					@Override
					public void onFinished(double pValue) {
						// Clamped rather than rejected. For example, a range of 0 to 100 with
						// multiplier 0.1 is stored as 0 to 1000, so entering 150 gives 1500, which
						// becomes 1000 and shows as 100.
						long l = getLongRepresentation(pValue);
						if (l < mValueMin)
							l = mValueMin;
						else if (l > mValueMax)
							l = mValueMax;
						mValue = l;
						onValueUpdated();
					}
				});
			}
		});
		setCenter(mLabel);
	}

	/**
	 * Rounds to the nearest step: 1.26 with multiplier 0.1 gives about 12.6, which rounds to 13.
	 */
	private long getLongRepresentation(double value) {
		return Math.round(value / mValueMultiplier);
	}

	public double getDoubleValue() {
		return mValue * mValueMultiplier;
	}

	/**
	 * Out-of-range values are ignored without notice, unlike pad input, which is clamped.
	 */
	public void setDoubleValue(double value) {
		long l = getLongRepresentation(value);
		if (l < mValueMin)
			return;
		else if (l > mValueMax)
			return;
		mValue = l;
		onValueUpdated();
	}

	private void onValueUpdated() {
		mLabel.setText(ModbusField.DECIMAL_FORMAT.format(mValue * mValueMultiplier) + mStrUnit);
	}

	interface IIncrementAction {
		public void onIncrementAction(long pIncrement);
	}

	/**
	 * Frame timer for repeated steps, with times in nanoseconds. The first frame only records the
	 * start time. Nothing fires for 0.5 s, then the action runs at most every 0.1 s with steps 1,
	 * 2, 3 and so on.
	 */
	class IncrementAnimation extends AnimationTimer {

		IIncrementAction mIncrementAction;
		private boolean mIsStart = false;
		private long mStart = 0;
		private long mLast = 0;
		private long mIncrement = 1;

		public IncrementAnimation(IIncrementAction pIncrementAction) {
			mIncrementAction = pIncrementAction;
		}

		/**
		 * Resets the step to 1 and marks the next frame as the first, so every press starts with
		 * the 0.5 s delay.
		 */
		public void start() {
			mIsStart = true;
			mIncrement = 1;
			super.start();
		}

		@Override
		public synchronized void handle(long pNow) {
			if (mIsStart) {
				mIsStart = false;
				mLast = pNow;
				mStart = pNow;
				return;
			}
			if ((pNow - mStart) < 500000000L)
				return;
			if ((pNow - mLast) < 100000000L)
				return;
			if (mIncrementAction != null)
				mIncrementAction.onIncrementAction(mIncrement++);
			mLast = pNow;
		}
	}

	/**
	 * Name and scaled value without the unit.
	 */
	public String String() {
		return mStrName + ": " + ModbusField.DECIMAL_FORMAT.format(mValue * mValueMultiplier);
	}
}
