/*
 * Shows a full-screen, untitled page of focusable buttons that share one color scheme. The web,
 * social and logo handlers each read a URL from Properties at click time and open it with an
 * ACTION_VIEW intent, while the menu button simply finishes the activity.
 */
package com.valralor.pass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valralor.pass.models.Properties;
import com.valralor.passengine.emtpasslite.R;

import net.normenex.android.widgets.FocusableButton;

public class FollowUsActivity extends Activity {
	private static final String TAG = FollowUsActivity.class.getSimpleName();

	/**
	 * Pressed and focused share the same color value; the not-focused state uses a different one.
	 */
	private static final int pressedColor = -11165899;
	private static final int focusedColor = -11165899;
	private static final int notFocusedColor = -15443564;

	private Properties props;

	private FocusableButton onlineButton;
	private FocusableButton twitterButton;
	private FocusableButton facebookButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags are requested before setContentView, because
		// window features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follow_us_view);

		// Kept for the press handlers, which fetch their URLs only when a button is tapped.
		props = new Properties(this);

		onlineButton = (FocusableButton) findViewById(R.id.web_button);
		twitterButton = (FocusableButton) findViewById(R.id.twitter_button);
		facebookButton = (FocusableButton) findViewById(R.id.facebook_button);

		// Each button is colored only if the layout contains it, so a layout without one of them
		// still loads.
		if (onlineButton != null)
			onlineButton.setColors(pressedColor, notFocusedColor, focusedColor);
		if (twitterButton != null)
			twitterButton.setColors(pressedColor, notFocusedColor, focusedColor);
		if (facebookButton != null)
			facebookButton.setColors(pressedColor, notFocusedColor, focusedColor);

	}

	public void onlineButtonPressed(View target) {
		Uri uri = Uri.parse(props.getOnlineURL());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	public void twitterButtonPressed(View target) {
		Uri uri = Uri.parse(props.getTwitterURL());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	public void facebookButtonPressed(View target) {
		Uri uri = Uri.parse(props.getFacebookURL());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	public void menuButtonPressed(View target) {
		finish();
	}

	public void logoButtonPressed(View target) {
		Uri uri = Uri.parse(props.getLogoURL());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}
}
