/*
 * Shared effect instances; BACKGROUND raises brightness by 0.2 on the root behind open dialogs.
 */
package com.ixnorel.fx.lib.controls;

import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;

public class Effects {
	public final static Effect BACKGROUND = new ColorAdjust(0, 0, 0.2, 0);
	public final static Effect GLOW = new Glow();
}
