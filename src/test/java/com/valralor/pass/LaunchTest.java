/*
 * Checks that launching the app with no account signed in shows the sign-in screen with its email
 * field, password field and sign-in button visible.
 */
package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.valralor.passengine.emtpasslite.R;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void launchWithoutLoginShowsSignInForm() throws Exception {
		Activity shown = launch();
		assertEquals(AccountActivity.class, shown.getClass());
		View email = shown.findViewById(R.id.email_text);
		assertTrue(email.isShown());
		assertTrue(shown.findViewById(R.id.password_text).isShown());
		assertTrue(shown.findViewById(R.id.sign_in_button).isShown());
	}
}
