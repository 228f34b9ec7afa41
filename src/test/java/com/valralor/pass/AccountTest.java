/*
 * Drives the account screen through the launcher path and the local server at localhost:3000. Each
 * test launches the app or queues requests through LCReadyRequestQueue, then runs the main looper
 * until the outcome shows: a dialog, a started screen, or an empty request queue. The helpers type
 * into fields as a user would, read the newest alert's message and register an account directly
 * over HTTP. resetSingletons clears the app's static state, and one test calls it mid-run to mimic
 * a fresh start.
 */
package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;

import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.lcready.LCSigninRequest;
import com.valralor.pass.lcready.LCSignoutRequest;
import com.valralor.pass.lcready.LCUnlocksRequest;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/** Sign-in, registration, launch with a stored login and sign-out, against the server stand-in. */
public class AccountTest extends ServerTest {

	static final String EMAIL = "pat@example.com";
	static final String PASSWORD = "secret";

	@Test
	public void registrationRefusesEachBadField() throws Exception {
		AccountActivity account = (AccountActivity) launch();
		account.registrationPressed(null);
		idle();
		assertTrue(account.findViewById(R.id.zip_text).isShown());
		// Each row spoils one field of an otherwise valid form: c[0] to c[4] are email, password,
		// first name, last name and zip, and c[5] is the message expected.
		String[][] cases = {
			{"", PASSWORD, "Ann", "Lee", "12345", "Email cannot be empty"},
			{"pat @example.com", PASSWORD, "Ann", "Lee", "12345", "Email cannot contain spaces"},
			{EMAIL, "", "Ann", "Lee", "12345", "Password cannot be empty"},
			{EMAIL, PASSWORD, "", "Lee", "12345", "First Name cannot be empty"},
			{EMAIL, PASSWORD, "Ann", "", "12345", "Last Name cannot be empty"},
			{EMAIL, PASSWORD, "Ann", "Lee", "", "Zip Code cannot be empty"},
			{EMAIL, PASSWORD, "Ann", "Lee", "123 45", "Zip Code cannot contain spaces"},
		};
		for (String[] c : cases) {
			fillRegistration(account, c[0], c[1], c[2], c[3], c[4]);
			account.createAccountPressed(account.findViewById(R.id.create_account_button));
			assertEquals(c[5], dialogMessage());
			// A refused form adds no fragment tagged "registration".
			assertNull(account.getFragmentManager().findFragmentByTag("registration"));
		}
	}

	@Test
	public void registrationCreatesAccountAndRefusesTakenEmail() throws Exception {
		AccountActivity account = (AccountActivity) launch();
		account.registrationPressed(null);
		idle();
		fillRegistration(account, EMAIL, PASSWORD, "Ann", "Lee", "12345");
		account.findViewById(R.id.create_account_button).performClick();
		// Sign-up completes asynchronously, so the looper runs until the main menu has been
		// started.
		idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(MainMenuActivity.class, next(account).getClass());

		// the same email again: the stand-in refuses it, and the dialog says so
		account.findViewById(R.id.create_account_button).performClick();
		idleUntil(() -> account.getFragmentManager().findFragmentByTag("error") != null);
		assertEquals("An error occurred contacting the server, please check your network connection.", dialogMessage());
		// next() has already taken the main-menu start, so null here means the refused
		// registration started no screen.
		assertNull(shadowOf(account).peekNextStartedActivity());
	}

	@Test
	public void stagingServerLeavesOtherHostsTheirNameCheck() throws Exception {
		HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			// With the "@staging " prefix on the stored user, creating the queue is expected to
			// change the process-wide default HostnameVerifier; the finally block restores the
			// previous one so later tests keep it.
			UserSession.getInstance().setRawUser("@staging " + EMAIL, PASSWORD);
			LCReadyRequestQueue.setQueueContext(RuntimeEnvironment.getApplication());
			LCReadyRequestQueue.getInstance();
			HostnameVerifier now = HttpsURLConnection.getDefaultHostnameVerifier();
			// a peer that showed no certificate for its name
			SSLSession unverified = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
				new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
					throw new SSLPeerUnverifiedException("no certificate");
				});
			assertTrue(now.verify("staging.server.example", unverified));
			assertFalse(now.verify("www.example.com", unverified));
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(before);
		}
	}

	@Test
	public void signInChecksEmailFormAndPassword() throws Exception {
		registerOnServer();
		AccountActivity account = (AccountActivity) launch();

		signIn(account, "pat.example.com", PASSWORD);
		// The malformed address is refused with a dialog, and no fragment tagged "login" is added.
		assertEquals("Email must be a valid email format", dialogMessage());
		assertNull(account.getFragmentManager().findFragmentByTag("login"));

		signIn(account, EMAIL, "wrong");
		// The wrong password is refused by the server, so the dialog appears only after the reply
		// arrives; idleUntil polls for it.
		idleUntil(() -> "Invalid email or password".equals(dialogMessage()));

		signIn(account, EMAIL, PASSWORD);
		idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(MainMenuActivity.class, next(account).getClass());
		// the account screen leaves no history: Back from the main menu leaves the app
		ActivityInfo info = account.getPackageManager().getActivityInfo(account.getComponentName(), 0);
		// FLAG_NO_HISTORY is read from the manifest entry of the account activity.
		assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
	}

	@Test
	public void launchWithStoredLoginSignsInWithToken() throws Exception {
		registerOnServer();
		AccountActivity account = (AccountActivity) launch();
		signIn(account, EMAIL, PASSWORD);
		idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null && requestsDone());

		// a new launch of the app: the login is stored, nothing else is kept
		resetSingletons();
		// lcReadySync is cleared too, since a fresh process would hold none.
		EMTPASSLiteApplication.getApplication().lcReadySync = null;
		assertEquals(MainMenuActivity.class, launch().getClass());
		// UserSession.signedIn is set only when the stand-in accepts LCReadySync's token sign-in
		idleUntil(() -> UserSession.getInstance().signedIn && requestsDone());
	}

	@Test
	public void signOutEndsTheSession() throws Exception {
		registerOnServer();
		LCReadyRequestQueue.setQueueContext(RuntimeEnvironment.getApplication());
		new LCSigninRequest(EMAIL, PASSWORD).addToQueue();
		idleUntil(() -> UserSession.getInstance().signedIn && requestsDone());
		LCUnlocksRequest before = new LCUnlocksRequest();
		before.addToQueue();
		// Unlocks must succeed while signed in, giving a baseline for the 401 after sign-out.
		idleUntil(AccountTest::requestsDone);
		assertNull(before.mError);

		LCSignoutRequest signOut = new LCSignoutRequest();
		signOut.addToQueue();
		idleUntil(AccountTest::requestsDone);
		assertNull(signOut.mError);

		LCUnlocksRequest after = new LCUnlocksRequest();
		after.addToQueue();
		idleUntil(AccountTest::requestsDone);
		assertNotNull(after.mError);
		// After sign-out the server answers 401, so the session ended on the server side.
		assertEquals(401, after.mError.networkResponse.statusCode);
	}

	/** Creates the account on the stand-in, as another device of the user would have. */
	static void registerOnServer() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:3000/api/register.json").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		String user = String.format("{\"email\": \"%s\", \"email_confirmation\": \"%1$s\", \"password\": \"%s\", \"password_confirmation\": \"%2$s\"}", EMAIL, PASSWORD);
		c.getOutputStream().write(("{\"user\": " + user + "}").getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request and waits for the reply; any code but 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
	}

	static void signIn(Activity account, String email, String password) {
		type(account, R.id.email_text, email);
		type(account, R.id.password_text, password);
		account.findViewById(R.id.sign_in_button).performClick();
		idle();
	}

	static void fillRegistration(Activity account, String email, String password, String first, String last, String zip) {
		type(account, R.id.email_text, email);
		type(account, R.id.password_text, password);
		type(account, R.id.first_name_text, first);
		type(account, R.id.last_name_text, last);
		type(account, R.id.zip_text, zip);
	}

	static void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		// the user taps the field: Robolectric keeps the activity's focus itself
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	static boolean requestsDone() {
		// True only when the queue has neither running nor waiting requests.
		return LCReadyRequestQueue.activeRequestCount(false) == 0 && LCReadyRequestQueue.pendingRequestCount(false) == 0;
	}

	static String dialogMessage() {
		// Idling first lets a dialog posted by the last click be shown before it is read; the
		// latest dialog may come from an earlier step, and null means none has been shown.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
