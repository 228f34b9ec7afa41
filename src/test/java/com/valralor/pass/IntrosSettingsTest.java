package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valralor.pass.helpers.IntrosListArrayAdapter;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Question;
import com.valralor.pass.models.ReviewSession;
import com.valralor.pass.models.StudyCard;
import com.valralor.pass.models.StudySession;
import com.valralor.passengine.emtpasslite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Intros with their audio players, and the settings screen's resets and About. */
public class IntrosSettingsTest extends AppTest {

	@Test
	public void introsOpenOnFirstMenuLaunchAskOnceAndPlayOneAtATime() throws Exception {
		Activity menu = Robolectric.buildActivity(ReviewMenuActivity.class).setup().get();
		IntrosListActivity intros = (IntrosListActivity) next(menu);
		ListView list = intros.findViewById(android.R.id.list);
		IntrosListArrayAdapter adapter = (IntrosListArrayAdapter) list.getAdapter();
		idleUntil(() -> adapter.getCount() == 2 && adapter.getItem(1).mediaPlayer != null);
		assertEquals("Welcome to the exam review", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());

		// a sync brings the intros while the question is open: no second question, rows keep their players
		intros.load();
		idle();
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> adapter.getItem(0).mediaPlayer.isPlaying());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(intros).getBoolean("PromptedForAudio", false));

		list.getChildAt(1).findViewById(R.id.playPauseButton).performClick();
		idleUntil(() -> adapter.getItem(1).mediaPlayer.isPlaying());
		assertFalse(adapter.getItem(0).mediaPlayer.isPlaying());
		((ViewGroup) intros.findViewById(R.id.intro_footer)).getChildAt(0).performClick();
		assertTrue(intros.isFinishing());

		// from the menu's intros item: asked no second time; Up closes
		shadowOf(menu).clickMenuItem(R.id.intros);
		IntrosListActivity again = (IntrosListActivity) next(menu);
		idle();
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
	}

	@Test
	public void resetHistoryEmptiesExamReviewAndStudyHistories() throws Exception {
		String[] types = {BaseSession.SESSION_TYPE_EXAM, BaseSession.SESSION_TYPE_REVIEW, BaseSession.SESSION_TYPE_STUDY};
		for (int i = 0; i < types.length; i++) {
			ContentValues row = new ContentValues();
			row.put("type", types[i]);
			row.put("exam_id", 1);
			row.put("topic_id", 2);
			row.put("started_at", "2026-01-0" + (i + 1) + "T00:00:00Z");
			row.put("finished", "f");
			row.put("destroyed", "f");
			EMTPASSLiteApplication.stateDbHelper.mDb.insert("sessions", null, row);
		}
		assertEquals(3, historyCount());
		confirm(settings(), R.id.history_button, R.string.reset_history_dialog);
		assertEquals(0, historyCount());
		assertNull(ExamSession.findUnfinishedSessionForExam(Exam.examById(1L))); // nor offered for resuming
	}

	static int historyCount() {
		return ExamSession.getHistory().size() + ReviewSession.getHistory().size() + StudySession.getHistory().size();
	}

	@Test
	public void resetMasteredOpensMasteredQuestionsAndCardsAgain() throws Exception {
		PackagedDbHelper content = EMTPASSLiteApplication.getPkgdDatabase();
		content.setMastered(PackagedDbHelper.DBTABLE_QUESTIONS, 101L);
		content.setMastered("study_cards", 1L);
		assertTrue(Question.forQuestionId(101L).mastered);
		SettingsViewActivity settings = settings();
		assertTrue(settings.findViewById(R.id.mastered_button).isShown());
		confirm(settings, R.id.mastered_button, R.string.reset_mastered_dialog);
		assertFalse(Question.forQuestionId(101L).mastered);
		assertFalse(StudyCard.forStudyCardId(1L).mastered);
	}

	@Test
	public void settingsOpensAboutAndClosesOnUp() throws Exception {
		SettingsViewActivity settings = settings();
		shadowOf(settings).clickMenuItem(R.id.about);
		assertEquals(ChooseAboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	/** Opens Settings from a section menu, as the user does once signed in (sign-in sets the queue's context). */
	static SettingsViewActivity settings() throws Exception {
		LCReadyRequestQueue.setQueueContext(RuntimeEnvironment.getApplication());
		Activity menu = Robolectric.buildActivity(ReviewMenuActivity.class).setup().get();
		shadowOf(menu).getNextStartedActivity(); // the intros of the first launch
		shadowOf(menu).clickMenuItem(R.id.settings);
		return (SettingsViewActivity) next(menu);
	}

	/** Presses the button and confirms its question. */
	static void confirm(Activity activity, int button, int question) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
