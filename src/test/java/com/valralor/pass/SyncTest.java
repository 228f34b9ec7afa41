package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valralor.pass.helpers.ContentDownloadManager;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.lcready.LCSigninRequest;
import com.valralor.pass.lcready.LCUpdateExamSessionRequest;
import com.valralor.pass.models.Answer;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Card;
import com.valralor.pass.models.ContentLocator;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Question;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.StandInServer;

/** Sync with the server stand-in (from Settings and from the exam menu) and the offline audio. */
public class SyncTest extends ServerTest {

	/** The audio of what a new user has unlocked: the intros and Sample Exam 1's rationales and scores. */
	static final List<String> AUDIO = Arrays.asList("intro/1/welcome.mp3", "intro/2/exams.mp3",
		"rationale/101/rationale.mp3", "rationale/103/rationale.mp3",
		"score/11/fail.mp3", "score/12/borderline.mp3", "score/13/pass.mp3");

	@Test
	public void syncFromSettingsExchangesSessionsUnlocksAndChangedExams() throws Exception {
		// on this device: a finished exam and the unlock its score earned, before signing in
		ExamSession mine = ExamSession.newForExam(1L);
		for (Card card : mine.deck) {
			((Question) card).setChosenAnswerId(((Question) card).correctAnswerId);
			mine.cardCompleted();
		}
		EMTPASSLiteApplication.stateDbHelper.addUnlock("sample_exam_2");
		EMTPASSLiteApplication.getPkgdDatabase().setMastered("questions", 101L);
		signIn();

		// the user's other device has stored an unlock and an exam; the server has changed Sample Exam 1
		otherDevice("POST", "/api/products/1/unlocks", "{\"unlock\": {\"name\": \"bonus_pack\"}}");
		storeSessionFromOtherDevice("other-1", "2020-01-02T10:00:00Z");
		JsonObject content = StandInServer.content();
		row(content.getAsJsonArray("exams"), 1).addProperty("updated_at", "2026-02-01T00:00:00Z");
		row(content.getAsJsonArray("questions"), 101).addProperty("content", "Changed on the server?");
		row(content.getAsJsonArray("score_descriptions"), 13).addProperty("min_score", 4);

		SettingsViewActivity settings = IntrosSettingsTest.settings();
		Button sync = settings.findViewById(R.id.sync_button);
		sync.performClick();
		syncs(sync);

		String serverSessions = otherDevice("GET", "/api/products/1/exam_sessions", null);
		assertTrue(serverSessions.contains(mine.udid));
		assertTrue(serverSessions.contains("\"finished\":true"));
		assertTrue(otherDevice("GET", "/api/products/1/unlocks", null).contains("sample_exam_2"));
		assertTrue(EMTPASSLiteApplication.stateDbHelper.readUnlocks().contains("bonus_pack"));
		assertEquals("Changed on the server?", Question.forQuestionId(101L).content);
		assertTrue(Question.forQuestionId(101L).mastered);
		Exam exam = Exam.examById(1L);
		assertEquals(PassDbHelper.dateFromDbString("2026-02-01T00:00:00Z"), exam.updatedAt);
		assertEquals(4, exam.scoreDescriptions.get(0).minScore);
		assertEquals(Arrays.asList(mine.udid, "other-1"), historyUdids());

		// a second sync in the same run brings what the other device stored since
		storeSessionFromOtherDevice("other-2", "2020-01-03T10:00:00Z");
		sync.performClick();
		syncs(sync);
		assertEquals(Arrays.asList(mine.udid, "other-2", "other-1"), historyUdids());

		// Reset History, then a sync: the sessions are gone here and on the server
		IntrosSettingsTest.confirm(settings, R.id.history_button, R.string.reset_history_dialog);
		sync.performClick();
		syncs(sync);
		assertEquals(Collections.emptyList(), historyUdids());
		assertEquals("[]", otherDevice("GET", "/api/products/1/exam_sessions", null));
	}

	@Test
	public void examMenuStartsTheNeededSyncThenAsksOnceForOfflineAudio() throws Exception {
		MainMenuActivity main = signIn();
		assertTrue(UserSession.getInstance().needSync);
		main.testButtonPressed(null);
		ExamMenuActivity menu = (ExamMenuActivity) next(main);
		idleUntil(() -> AccountTest.requestsDone() && !UserSession.getInstance().needSync);
		assertEquals("EXAMS", menu.titleView.getText().toString());

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Audio?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		idleUntil(AccountTest::requestsDone);
		assertEquals(AUDIO, downloaded());

		// the menu opened again, and a later sync (as Settings starts one): no second question,
		// and the audio of the exam that another device unlocked meanwhile comes too
		otherDevice("POST", "/api/products/1/unlocks", "{\"unlock\": {\"name\": \"sample_exam_2\"}}");
		main.testButtonPressed(null);
		next(main);
		assertTrue(UserSession.getInstance().startSync());
		idleUntil(AccountTest::requestsDone);
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(downloaded().containsAll(Arrays.asList("rationale/201/rationale.mp3", "score/23/pass.mp3")));
	}

	@Test
	public void offlineSwitchDownloadsAndRemovesAudioEvenDuringADownload() throws Exception {
		signIn();
		SettingsViewActivity settings = IntrosSettingsTest.settings();
		Switch offline = settings.findViewById(R.id.offline_content_button);
		TextView size = settings.findViewById(R.id.offline_content_size_text);
		ContentDownloadManager manager = ContentDownloadManager.sharedContentDownloadManager();
		long bytes = 0;
		for (String name : AUDIO) {
			bytes += new File("stubs/files/audio", name).length();
		}

		// Back leaves the question open, so the switch can't part from the setting
		offline.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.onBackPressed();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(offline.isChecked());

		flip(offline, "Start");
		idleUntil(AccountTest::requestsDone);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the size label's poll
		assertEquals(AUDIO, downloaded());
		assertEquals(bytes, manager.sizeOfDownloadedContent());
		assertEquals(String.format("(%.1f MB)", bytes / (1024.0 * 1024.0)), size.getText().toString());

		flip(offline, "Remove");
		assertEquals(Collections.emptyList(), downloaded());
		assertEquals(0, manager.sizeOfDownloadedContent());

		// removed while the downloads still run: a sync and a new download still go through
		StandInServer.fileDelayMillis = 1000;
		flip(offline, "Start");
		assertFalse(AccountTest.requestsDone());
		flip(offline, "Remove");
		StandInServer.fileDelayMillis = 0;
		assertTrue(AccountTest.requestsDone());
		Button sync = settings.findViewById(R.id.sync_button);
		sync.performClick();
		syncs(sync);
		flip(offline, "Start");
		idleUntil(AccountTest::requestsDone);
		assertEquals(AUDIO, downloaded());
	}

	@Test
	public void anUploadsLateReplyClearsDirtyAndKeepsTheLaterAnswers() {
		ExamSession session = ExamSession.newForExam(1L);
		Question first = (Question) session.deck.get(0);
		first.setChosenAnswerId(first.correctAnswerId);
		session.cardCompleted();
		// built, as checkForDirtyLocalSessions builds it, from the row of the first answer
		LCUpdateExamSessionRequest upload = new LCUpdateExamSessionRequest((ExamSession) ExamSession.sessionsInDB(false).get(0));
		Question second = (Question) session.deck.get(1);
		second.setChosenAnswerId(second.correctAnswerId);
		session.cardCompleted();

		upload.updateSession();
		BaseSession stored = ExamSession.sessionsInDB(false).get(0);
		assertEquals(2, stored.correctCount);
		assertFalse(stored.dirty);
	}

	@Test
	public void questionsWithoutIdOrAnswersLeaveTheOthersTheirAnswers() throws Exception {
		JSONArray questions = new JSONArray("[{\"question\": {\"name\": \"no id\"}},"
			+ " {\"question\": {\"id\": 901, \"exam_id\": 1}},"
			+ " {\"question\": {\"id\": 902, \"exam_id\": 1, \"answers\": [{\"id\": 9021, \"content\": \"Yes\", \"correct\": true}]}}]");
		EMTPASSLiteApplication.getPkgdDatabase().setExamQuestions(questions);
		assertEquals(Long.valueOf(902), Answer.forAnswerId(9021).questionId);
		assertTrue(Answer.forQuestionId(901L).isEmpty());
	}

	@Test
	public void audioNamedByItsPathComesFromTheServerUntilDownloaded() {
		ContentLocator audio = new ContentLocator("rationale/101/rationale.mp3", true);
		assertEquals("http://localhost:3000/rationale/101/rationale.mp3", audio.url().toString());
	}

	/** A new user, registered on the stand-in, signs in on the account screen. */
	static MainMenuActivity signIn() throws Exception {
		AccountTest.registerOnServer();
		AccountActivity account = (AccountActivity) launch();
		AccountTest.signIn(account, AccountTest.EMAIL, AccountTest.PASSWORD);
		idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null && AccountTest.requestsDone());
		// the token sign-in of the LCReadySync that the sign-in starts was accepted too
		assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag(LCSigninRequest.TAG));
		return (MainMenuActivity) next(account);
	}

	/** The sync button reads as syncing while the requests run, and comes back after. */
	static void syncs(Button sync) {
		idle();
		assertEquals(sync.getContext().getString(R.string.sync_in_progress_label), sync.getText().toString());
		assertFalse(sync.isEnabled());
		idleUntil(sync::isEnabled);
		assertEquals(sync.getContext().getString(R.string.sync_label), sync.getText().toString());
		assertTrue(AccountTest.requestsDone());
	}

	/** Flips the offline audio switch and confirms with the named button. */
	static void flip(Switch offline, String button) {
		offline.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The audio files in the app's files, by their path under the content root. */
	static List<String> downloaded() {
		List<String> names = new ArrayList<String>();
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_content");
		collect(root, root, names);
		Collections.sort(names);
		return names;
	}

	static void collect(File root, File dir, List<String> names) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(root, f, names);
			} else {
				names.add(root.toURI().relativize(f.toURI()).getPath());
			}
		}
	}

	/** The udids of the exam history screen's rows, in its order. */
	static List<String> historyUdids() {
		Activity history = Robolectric.buildActivity(ExamHistoryViewActivity.class).setup().get();
		ListView list = history.findViewById(android.R.id.list);
		List<String> udids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			udids.add(((BaseSession) list.getAdapter().getItem(i)).udid);
		}
		return udids;
	}

	static JsonObject row(JsonArray rows, long id) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getAsJsonObject().get("id").getAsLong() == id) {
				return rows.get(i).getAsJsonObject();
			}
		}
		throw new AssertionError("no row " + id);
	}

	static void storeSessionFromOtherDevice(String udid, String startedAt) throws Exception {
		String at = "\"" + startedAt + "\"";
		otherDevice("PUT", "/api/products/1/exam_sessions/" + udid, "{\"stateful_exam_session\": {\"exam_id\": 1, \"started_at\": "
			+ at + ", \"ended_at\": " + at + ", \"last_active_at\": " + at + ", \"correct_count\": 1, \"state_json\": \"[]\"}}");
	}

	/** A call of the user's other device: it signs in with the password and gives the reply's body. */
	static String otherDevice(String method, String path, String body) throws Exception {
		HttpURLConnection signIn = call("POST", "/api/sign_in.json", String.format(
			"{\"email\": \"%s\", \"password\": \"%s\"}", AccountTest.EMAIL, AccountTest.PASSWORD), null);
		assertEquals(200, signIn.getResponseCode());
		HttpURLConnection c = call(method, path, body, signIn.getHeaderField("Set-Cookie").split(";")[0]);
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static HttpURLConnection call(String method, String path, String body, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:3000" + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
