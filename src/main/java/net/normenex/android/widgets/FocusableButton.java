/*
 * A Button whose setColors replaces its background with a StateListDrawable of three solid
 * colours.
 */
package net.normenex.android.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose background shows one colour while pressed, one while focused and one otherwise.
 */
public class FocusableButton extends Button {

	public FocusableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColors(int pressed, int notFocused, int focused) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so pressed wins over focused,
		// and the empty set, which matches every state, must come last.
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
		states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(focused));
		states.addState(new int[] {}, new ColorDrawable(notFocused));
		setBackground(states);
	}
}
