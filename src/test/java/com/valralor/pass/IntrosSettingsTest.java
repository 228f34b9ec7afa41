/*
 * Robolectric tests for the intros list, its per-row audio players and the settings screen's reset
 * buttons. On a first launch, building ReviewMenuActivity opens the intros list. The intros helper
 * waits until both rows have players and then answers the listen prompt No. The settings helper
 * sets the request queue's context, drops the intros intent and opens Settings through the menu.
 * The tests move the paused main looper forward themselves with idle and idleFor, so playback
 * ticks and fragment commits run only when a test lets them.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valralor.pass.helpers.IntrosListArrayAdapter;
import com.valralor.pass.helpers.LazyMediaPlayer;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.IntroData;
import com.valralor.pass.models.Question;
import com.valralor.pass.models.ReviewSession;
import com.valralor.pass.models.StudyCard;
import com.valralor.pass.models.StudySession;
import com.valralor.pass.views.AudioPlayerFragment;
import com.valralor.passengine.emtpasslite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Intros with their audio players, and the settings screen's resets and About. */
public class IntrosSettingsTest extends AppTest {

	@Test
	public void introsOpenOnFirstMenuLaunchAskOnceAndPlayOneAtATime() throws Exception {
		// The first launch of a section menu starts the intros list on its own.
		Activity menu = Robolectric.buildActivity(ReviewMenuActivity.class).setup().get();
		IntrosListActivity intros = (IntrosListActivity) next(menu);
		ListView list = intros.findViewById(android.R.id.list);
		IntrosListArrayAdapter adapter = (IntrosListArrayAdapter) list.getAdapter();
		// Intros and their players arrive asynchronously, so the test waits until both rows exist
		// and the second row's player is set.
		idleUntil(() -> adapter.getCount() == 2 && adapter.getItem(1).mediaPlayer != null);
		assertEquals("Welcome to the exam review", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText());
		// The dialog asks whether to listen to the intros.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());

		// a sync brings the intros while the question is open: no second question, rows keep their players
		intros.load();
		idle();
		// The latest dialog is still the same object, which shows that loading again raised no
		// second prompt.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		// Answering Yes plays the first intro and stores PromptedForAudio.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> adapter.getItem(0).mediaPlayer.isPlaying());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(intros).getBoolean("PromptedForAudio", false));

		list.getChildAt(1).findViewById(R.id.playPauseButton).performClick();
		idleUntil(() -> adapter.getItem(1).mediaPlayer.isPlaying());
		// Starting the second row's player stops the first, so only one intro plays at a time.
		assertFalse(adapter.getItem(0).mediaPlayer.isPlaying());
		((ViewGroup) intros.findViewById(R.id.intro_footer)).getChildAt(0).performClick();
		assertTrue(intros.isFinishing());

		// from the menu's intros item: asked no second time; Up closes
		shadowOf(menu).clickMenuItem(R.id.intros);
		IntrosListActivity again = (IntrosListActivity) next(menu);
		idle();
		// No new dialog appears, because the stored preference marks the question as answered.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		// android.R.id.home is the Up action.
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
	}

	/** The intros screen with its two rows' players set and the listen question answered No. */
	static IntrosListArrayAdapter intros() throws Exception {
		Activity menu = Robolectric.buildActivity(ReviewMenuActivity.class).setup().get();
		ListView list = next(menu).findViewById(android.R.id.list);
		IntrosListArrayAdapter adapter = (IntrosListArrayAdapter) list.getAdapter();
		idleUntil(() -> adapter.getCount() == 2 && adapter.getItem(1).mediaPlayer != null);
		// The negative button answers No, so no intro starts playing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return adapter;
	}

	@Test
	public void introRowsPlayTheirOwnIntroAndSurviveAudioThatCannotOpen() throws Exception {
		IntrosListArrayAdapter adapter = intros();
		IntroData second = adapter.getItem(1);
		// The screen is reached through the fragment, because the helper returns only the adapter.
		ListView list = second.player.getActivity().findViewById(android.R.id.list);
		View firstRow = list.getChildAt(0);
		// The first row's view and player are kept so the recycling step can check that they were
		// rebound.
		AudioPlayerFragment firstRowPlayer = adapter.getItem(0).player;

		// the second intro's audio can't be opened (offline, not downloaded): play shows play again
		ShadowMediaPlayer.addException(DataSource.toDataSource(second.intro.getAudioContentLocator().url().toExternalForm()), new IOException("offline"));
		// ASSERT makes the shadow player fail the test if the app calls it in a state where the
		// call is invalid, for example after the failed open.
		shadowOf(second.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		list.getChildAt(1).findViewById(R.id.playPauseButton).performClick();
		// A second passes so the failed open can finish before the play state is checked.
		idleFor(1000);
		assertFalse(second.mediaPlayer.isPlaying());

		// the first row recycled for the second intro: its player now plays the second intro
		adapter.getView(1, firstRow, list);
		// Rebinding the recycled first row to position 1 points its existing player at the second
		// intro's audio.
		assertEquals(second.intro.getAudioContentLocator().urlString(), firstRowPlayer.getContentLocator().urlString());
	}

	@Test
	public void introPlayerTicksAfterADragAndStopsOnRelease() throws Exception {
		IntrosListArrayAdapter adapter = intros();
		IntroData first = adapter.getItem(0);
		Activity screen = first.player.getActivity();
		View row = first.player.getView();
		row.findViewById(R.id.playPauseButton).performClick();
		idleUntil(() -> first.mediaPlayer.isPlaying());

		// a drag across ticks: once it ends, the bar follows the audio again
		SeekBar bar = row.findViewById(R.id.seekBar);
		// Takes the listener the fragment installed, so a drag can be simulated without touch
		// events.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		idleFor(500);
		drag.onStopTrackingTouch(bar);
		// The progress is read after the drag ends, and the bar must move past it within a second
		// as playback ticks.
		int at = bar.getProgress();
		idleFor(1000);
		assertTrue(bar.getProgress() > at);

		// the player taken off its screen while playing: its failing ticks retry, and don't multiply
		first.player.getFragmentManager().beginTransaction().remove(first.player).commitNow();
		// The log is cleared so the count covers only the next three seconds.
		ShadowLog.clear();
		idleFor(3000);
		// At most 7 log lines in three seconds bounds the retries and shows the ticks do not pile
		// up.
		assertTrue(ShadowLog.getLogsForTag(AudioPlayerFragment.TAG).size() <= 7);

		// its audio released while ticks are pending
		first.player.setAudio(first.mediaPlayer, null);
		idleFor(1000);
		// After setAudio with a null locator, the player holds no content locator.
		assertNull(first.player.getContentLocator());

		// a player handed playing audio before its view is made shows it once the view is there
		LazyMediaPlayer playing = new LazyMediaPlayer(first.intro.getAudioContentLocator());
		// The audio starts before the fragment exists, so the player must take it over already
		// playing.
		playing.start();
		AudioPlayerFragment early = new AudioPlayerFragment();
		// commit() runs on the looper, so the fragment's view does not exist yet when setAudio is
		// called on the next line.
		screen.getFragmentManager().beginTransaction().add(R.id.intro_footer, early).commit();
		early.setAudio(playing, first.intro.getAudioContentLocator());
		idleFor(1000);
		ImageView button = early.getView().findViewById(R.id.playPauseButton);
		// The pause image shows the button reflects the audio that was already playing.
		assertEquals(R.drawable.pause_button, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	static void idleFor(long millis) {
		// Advances the paused looper's clock by the given time and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void resetHistoryEmptiesExamReviewAndStudyHistories() throws Exception {
		String[] types = {BaseSession.SESSION_TYPE_EXAM, BaseSession.SESSION_TYPE_REVIEW, BaseSession.SESSION_TYPE_STUDY};
		// Inserts one unfinished, undestroyed session of each type straight into the state
		// database, each with its own start time.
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
		// One row per type gives a total of 3.
		assertEquals(3, historyCount());
		confirm(settings(), R.id.history_button, R.string.reset_history_dialog);
		assertEquals(0, historyCount());
		assertNull(ExamSession.findUnfinishedSessionForExam(Exam.examById(1L))); // nor offered for resuming
	}

	static int historyCount() {
		// Sums the history of the three session types, so any type left behind keeps the count
		// above zero.
		return ExamSession.getHistory().size() + ReviewSession.getHistory().size() + StudySession.getHistory().size();
	}

	@Test
	public void resetMasteredOpensMasteredQuestionsAndCardsAgain() throws Exception {
		PackagedDbHelper content = EMTPASSLiteApplication.getPkgdDatabase();
		// Marks question 101 and study card 1 as mastered directly in the packaged content
		// database.
		content.setMastered(PackagedDbHelper.DBTABLE_QUESTIONS, 101L);
		content.setMastered("study_cards", 1L);
		assertTrue(Question.forQuestionId(101L).mastered);
		SettingsViewActivity settings = settings();
		// The mastered reset button is shown while items are mastered.
		assertTrue(settings.findViewById(R.id.mastered_button).isShown());
		confirm(settings, R.id.mastered_button, R.string.reset_mastered_dialog);
		assertFalse(Question.forQuestionId(101L).mastered);
		assertFalse(StudyCard.forStudyCardId(1L).mastered);
	}

	@Test
	public void settingsOpensAboutAndClosesOnUp() throws Exception {
		SettingsViewActivity settings = settings();
		shadowOf(settings).clickMenuItem(R.id.about);
		// Settings' About item opens the chooser, not the about screen.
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
		// The dialog's message must match the expected string, so a button that raises a different
		// question fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the looper so the reset queued by the Yes button is done before the caller checks
		// the data.
		idle();
	}

	static void idle() {
		// Runs the main-looper tasks that are due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
