/*
 * Exercises exam mode on the bundled sample exams at two levels. The UI tests build activities
 * with Robolectric, follow each started screen with next(), and press buttons and dialog buttons.
 * The model tests drive ExamSession directly through the static answer helper and read back what
 * it stored. The sample exam has four questions, and Sample Exam 2 stays locked until Sample Exam
 * 1 scores 3. Dialogs are found through ShadowAlertDialog or by fragment tag, and the looper is
 * idled after dialog clicks so their listeners have run before the checks.
 */
package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valralor.pass.models.Answer;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Card;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Question;
import com.valralor.passengine.emtpasslite.R;

import net.normenex.android.widgets.ImageViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Exam mode on the sample content: menu, taking an exam, results and history. */
public class ExamTest extends AppTest {

	/** Opens the exam menu from the main menu (signed out: the sync it asks for cannot start). */
	static ExamMenuActivity openMenu() throws Exception {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		main.testButtonPressed(null);
		// next() takes the exam menu's start from the main menu, so only starts queued by the menu
		// itself remain.
		ExamMenuActivity menu = (ExamMenuActivity) next(main);
		shadowOf(menu).clearNextStartedActivities(); // the intros shown on a first launch
		return menu;
	}

	/** The position of the named exam's row in the menu. */
	static int row(ExamMenuActivity menu, String name) {
		// Only the first group is searched; a name missing from it runs past the end and throws
		// IndexOutOfBoundsException.
		List<Map<String, String>> rows = menu.childData.get(0);
		int i = 0;
		while (!rows.get(i).get("name").equals(name)) {
			i++;
		}
		return i;
	}

	/** Taps the menu row of the named exam and returns the dialog it shows. */
	static AlertDialog choose(ExamMenuActivity menu, String name) {
		int i = row(menu, name);
		// The row index is passed both as child position and as row id.
		menu.onChildClick(menu.getExpandableListView(), null, 0, i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Whether the menu row shows its padlock. */
	static boolean padlock(BaseSectionMenuActivity menu, int group, int child) {
		ExpandableListView list = menu.getExpandableListView();
		// A fresh row is built with no view to reuse, so it reflects the adapter's current lock
		// state.
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return row.findViewById(R.id.lock_icon).getVisibility() == View.VISIBLE;
	}

	/** Starts Sample Exam 1 past its sample notice. */
	static ExamAdministerActivity startExam(ExamMenuActivity menu) throws Exception {
		// The negative button of the sample-notice dialog goes on into the exam, whose screen is
		// then built from the started intent.
		click(choose(menu, "Sample Exam 1"), AlertDialog.BUTTON_NEGATIVE);
		return (ExamAdministerActivity) next(menu);
	}

	/** Picks the right or a wrong answer to the question showing, submits it and gives its text. */
	static String answer(Activity exam, boolean right) {
		RadioGroup options = exam.findViewById(R.id.answers_radio_group);
		String chosen = null;
		// The loop stops at the first option whose answer's correct flag equals right; if none
		// matches, nothing is selected and null is returned, but submit is still pressed.
		for (int i = 0; i < options.getChildCount() && chosen == null; i++) {
			TextView option = (TextView) options.getChildAt(i);
			// Each option carries its answer's id as a Long tag, which Answer.forAnswerId turns
			// back into the Answer.
			if (Answer.forAnswerId(((Long) option.getTag()).intValue()).correct == right) {
				option.performClick();
				chosen = option.getText().toString();
			}
		}
		exam.findViewById(R.id.button_submit_answer).performClick();
		return chosen;
	}

	/** Answers every question (right or wrong as given) and returns the results screen. */
	static Activity finishExam(ExamAdministerActivity exam, boolean... right) throws Exception {
		// One flag per question, so four for the sample exam; next after the last answer starts
		// the results screen that next(exam) returns.
		for (boolean r : right) {
			answer(exam, r);
			exam.findViewById(R.id.button_next_question).performClick();
		}
		return next(exam);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Button listeners run through the main looper, so it is idled before the caller checks
		// their effects.
		shadowOf(dialog.getContext().getMainLooper()).idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static Intent chosen(Activity screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent holds the
		// subject and text.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void menuListsSampleExamsAndExplainsLock() throws Exception {
		ExamMenuActivity menu = openMenu();
		assertEquals("EXAMS", text(menu, R.id.title_label));
		assertEquals("Lite Version", menu.groupData.get(0).get("name"));
		// Two exams in the Lite group; only Sample Exam 2 shows a padlock, and tapping it shows a
		// Locked Exam dialog with the unlock rule.
		assertEquals(2, menu.childData.get(0).size());
		assertTrue(padlock(menu, 0, row(menu, "Sample Exam 2")));
		assertFalse(padlock(menu, 0, row(menu, "Sample Exam 1")));
		AlertDialog locked = choose(menu, "Sample Exam 2");
		assertEquals("Locked Exam", shadowOf(locked).getTitle());
		assertTrue(shadowOf(locked).getMessage().toString().contains("3 correct answers in Sample Exam 1"));
		assertEquals("Sample Exam", shadowOf(choose(menu, "Sample Exam 1")).getTitle());
	}

	/** Question n of 4: zooms its image if any, answers wrongly, checks the answer part; 1 if audio shows. */
	static int step(Activity exam, int n) throws Exception {
		// Before answering, the counter reads n of 4 and the answer section is hidden.
		assertEquals(n + " of 4", text(exam, R.id.card_x_of_y_title));
		assertFalse(exam.findViewById(R.id.answer_section).isShown());
		ImageView image = exam.findViewById(R.id.question_image);
		// A question shows its image exactly when its text begins "The picture", so the check
		// holds both ways for all four questions.
		assertEquals(text(exam, R.id.question_text).startsWith("The picture"), image.isShown());
		if (image.isShown()) {
			image.performClick();
			ImageViewer viewer = (ImageViewer) next(exam);
			// The viewer is given window focus as the platform would; its image matrix must then
			// have an x scale other than 1.
			viewer.onWindowFocusChanged(true);
			float[] values = new float[9];
			((ImageView) viewer.findViewById(R.id.image_view)).getImageMatrix().getValues(values);
			assertTrue(values[Matrix.MSCALE_X] != 1f);
		}
		String mine = answer(exam, false);
		assertTrue(exam.findViewById(R.id.rationale_text).isShown());
		assertEquals(mine, text(exam, R.id.selected_answer_text));
		// After submitting, the rationale and the chosen answer show, and the chosen text must
		// differ from the correct answer.
		assertFalse(mine.equals(text(exam, R.id.correct_answer_button)));
		boolean audio = exam.findViewById(R.id.rationale_audio_label).isShown();
		// The audio label and player appear together; the return value counts questions that have
		// rationale audio.
		assertEquals(audio, exam.findViewById(R.id.audioPlayerContent).isShown());
		return audio ? 1 : 0;
	}

	@Test
	public void takeExamEndEarlyAndResume() throws Exception {
		ExamMenuActivity menu = openMenu();
		ExamAdministerActivity exam = startExam(menu);
		int audio = step(exam, 1);
		exam.findViewById(R.id.button_next_question).performClick();
		audio += step(exam, 2);
		// Going back shows question 1 with its answer section still open, since it was answered.
		exam.findViewById(R.id.button_prev_question).performClick();
		assertEquals("1 of 4", text(exam, R.id.card_x_of_y_title));
		assertTrue(exam.findViewById(R.id.answer_section).isShown());
		exam.findViewById(R.id.button_next_question).performClick();

		// Back and Done ask, Cancel stays; Up asks, End leaves.
		exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Cancel on the end dialog keeps the exam running.
		click(endDialog(exam), AlertDialog.BUTTON_NEGATIVE);
		View question = exam.getFragmentManager().getFragments().get(0).getView();
		// Focus moves onto the question fragment's view so Back goes through the focused view; the
		// down and up presses together must raise one end dialog.
		question.setFocusableInTouchMode(true);
		assertTrue(question.requestFocus());
		int shown = ShadowAlertDialog.getShownDialogs().size();
		exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size()); // one question, not one per press and release
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		shadowOf(exam).clickMenuItem(R.id.done);
		click(endDialog(exam), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(exam.isFinishing());
		shadowOf(exam).clickMenuItem(android.R.id.home);
		// End finishes the exam and leaves two questions unanswered in the stored session.
		click(endDialog(exam), AlertDialog.BUTTON_POSITIVE);
		assertTrue(exam.isFinishing());

		// Chosen again, the half-done exam offers Start New, or Continue at its first unanswered question.
		click(choose(menu, "Sample Exam 1"), AlertDialog.BUTTON_NEUTRAL);
		// Start New opens a new run at question 1; it is left unanswered, and choosing the exam
		// again still offers Resume Exam?.
		assertEquals("1 of 4", text(next(menu), R.id.card_x_of_y_title));
		AlertDialog resume = choose(menu, "Sample Exam 1");
		assertEquals("Resume Exam?", shadowOf(resume).getTitle());
		click(resume, AlertDialog.BUTTON_POSITIVE);
		ExamAdministerActivity resumed = (ExamAdministerActivity) next(menu);
		// Continue opens at 3 of 4, the first question left unanswered before End.
		audio += step(resumed, 3);
		resumed.findViewById(R.id.button_next_question).performClick();
		audio += step(resumed, 4);
		// Two of the four sample questions carry rationale audio.
		assertEquals(2, audio);
	}

	static AlertDialog endDialog(Activity exam) {
		// The end dialog is shown through a fragment transaction, so the looper is idled before
		// the dialog is looked up by its tag "finish".
		shadowOf(exam.getMainLooper()).idle();
		DialogFragment end = (DialogFragment) exam.getFragmentManager().findFragmentByTag("finish");
		return (AlertDialog) end.getDialog();
	}

	@Test
	public void resultsScorePredictUnlockShareAndReview() throws Exception {
		// The menu's controller is kept so the menu can be paused and resumed around the results
		// screen.
		ActivityController<ExamMenuActivity> menuScreen = Robolectric.buildActivity(ExamMenuActivity.class).setup();
		ExamMenuActivity menu = menuScreen.get();
		shadowOf(menu).clearNextStartedActivities(); // the intros shown on a first launch
		ExamAdministerActivity exam = startExam(menu);
		// Three right and one wrong give a score of 3, which is in the pass band and meets the
		// unlock minimum for Sample Exam 2.
		Activity results = finishExam(exam, true, true, true, false);
		assertEquals("3", text(results, R.id.results_score));
		ViewGroup rows = results.findViewById(R.id.insert_details_rows_here);
		assertEquals("4", ((TextView) rows.getChildAt(0).findViewById(R.id.count)).getText().toString());
		// For this 3-of-4 run, the first detail row shows 4 and the third shows 1.
		assertEquals("1", ((TextView) rows.getChildAt(2).findViewById(R.id.count)).getText().toString());
		assertEquals("Predicted result: PASS", text(results, R.id.predictive_results_text));
		assertTrue(results.findViewById(R.id.audioPlayerContent).isShown());
		AlertDialog unlocked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exams Unlocked", shadowOf(unlocked).getTitle());
		assertTrue(shadowOf(unlocked).getMessage().toString().endsWith("Sample Exam 2"));
		// The restart cycle stands for returning to the menu; afterwards Sample Exam 2 must show
		// no padlock and open like an unlocked exam.
		menuScreen.pause().stop().restart().start().resume(); // back on the menu
		assertFalse(padlock(menu, 0, row(menu, "Sample Exam 2")));
		assertEquals("Sample Exam", shadowOf(choose(menu, "Sample Exam 2")).getTitle());

		results.findViewById(R.id.button_email_share).performClick();
		// The email text names the exam; the social text begins with the score.
		assertTrue(chosen(results).getStringExtra(Intent.EXTRA_TEXT).contains("Exam: Sample - Sample Exam 1"));
		results.findViewById(R.id.button_social_share).performClick();
		assertTrue(chosen(results).getStringExtra(Intent.EXTRA_TEXT).startsWith("I just scored 3 out of 4"));

		// View Questions: the incorrect one, then (after its last question) all of them.
		results.findViewById(R.id.button_view_questions).performClick();
		// Neutral picks only the incorrect questions; receiveResult hands the results screen's
		// result to the exam as on return, giving a one-question run.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		shadowOf(exam).receiveResult(results.getIntent(), shadowOf(results).getResultCode(), null);
		assertEquals("1 of 1", text(exam, R.id.card_x_of_y_title));
		exam.findViewById(R.id.button_next_question).performClick();
		// Next after the only question starts the results screen again.
		results = next(exam);
		results.findViewById(R.id.button_view_questions).performClick();
		// Positive picks every question, so the exam starts again at 1 of 4.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(exam).receiveResult(results.getIntent(), shadowOf(results).getResultCode(), null);
		assertEquals("1 of 4", text(exam, R.id.card_x_of_y_title));
	}

	@Test
	public void historyListsEmailsAndOpensPastResults() throws Exception {
		ExamMenuActivity menu = openMenu();
		// One right of four, so the history row reads 1 / 4.
		finishExam(startExam(menu), true, false, false, false);
		shadowOf(menu).clickMenuItem(R.id.history);
		ExamHistoryViewActivity history = (ExamHistoryViewActivity) next(menu);
		ListView list = history.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sample - Sample Exam 1", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
		assertEquals("1 / 4", ((TextView) row.findViewById(R.id.results_text_1)).getText().toString());
		shadowOf(history).clickMenuItem(R.id.share);
		// The history menu's share sends all saved sessions through a chooser.
		assertTrue(chosen(history).getStringExtra(Intent.EXTRA_TEXT).contains("Sample - Sample Exam 1"));

		shadowOf(list).performItemClick(0);
		Activity past = next(history);
		// An exam session opens ExamResultsFromHistoryActivity, which finds the session by its
		// start time.
		assertEquals(ExamResultsFromHistoryActivity.class, past.getClass());
		assertEquals("1", text(past, R.id.results_score));
		past.findViewById(R.id.button_view_questions).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Activity review = next(past);
		// The three wrong answers are shown in turn; next after the third finishes the screen.
		for (int n = 1; n <= 3; n++) {
			assertEquals(n + " of 3", text(review, R.id.card_x_of_y_title));
			assertFalse(text(review, R.id.selected_answer_text).equals(text(review, R.id.correct_answer_button)));
			review.findViewById(R.id.button_next_question).performClick();
		}
		assertTrue(review.isFinishing());
		// Up finishes the history screen.
		shadowOf(history).clickMenuItem(android.R.id.home);
		assertTrue(history.isFinishing());
	}

	@Test
	public void historyShownAgainListsTheExamsTakenMeanwhile() throws Exception {
		ExamMenuActivity menu = openMenu();
		finishExam(startExam(menu), true, true, false, false);
		ActivityController<ExamHistoryViewActivity> screen = Robolectric.buildActivity(ExamHistoryViewActivity.class).setup();
		ListView list = screen.get().getListView();
		View complete = list.getAdapter().getView(0, null, list);
		// A second session is made through the model while the history screen exists, and one
		// question of it is answered.
		ExamSession started = ExamSession.newForExam(1L);
		started.startedAt = new Date(started.startedAt.getTime() + 1000); // rows are keyed by their start second
		answer(started, 0, true);
		// The restart must reload the list, with the new session sorted first.
		screen.pause().stop().restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(started.udid, ((BaseSession) list.getAdapter().getItem(0)).udid);
		// Giving the completed exam's row as the view to reuse checks that a reused row still
		// shows the in-progress line.
		View row = list.getAdapter().getView(0, complete, list); // a recycled row
		assertEquals(View.VISIBLE, row.findViewById(R.id.results_text_3).getVisibility());
		assertEquals("1 of 4 answered", ((TextView) row.findViewById(R.id.results_text_3)).getText().toString());
	}

	@Test
	public void resultsWithoutASessionShowNoScore() {
		// Built with no intent extras, the results screen has no session to show and leaves the
		// score empty.
		Activity results = Robolectric.buildActivity(ExamResultsActivity.class).setup().get();
		assertEquals("", text(results, R.id.results_score));
	}

	@Test
	public void incorrectAnswersOfAnExamEndedEarlyIncludeTheUnanswered() throws Exception {
		ExamMenuActivity menu = openMenu();
		ExamAdministerActivity exam = startExam(menu);
		// One right, one wrong, then End leaves two unanswered; the incorrect-answer run then
		// holds 3 questions, the wrong one and both unanswered.
		answer(exam, true);
		exam.findViewById(R.id.button_next_question).performClick();
		answer(exam, false);
		shadowOf(exam).clickMenuItem(android.R.id.home);
		click(endDialog(exam), AlertDialog.BUTTON_POSITIVE);
		shadowOf(menu).clickMenuItem(R.id.history);
		ExamHistoryViewActivity history = (ExamHistoryViewActivity) next(menu);
		shadowOf(history.getListView()).performItemClick(0);
		Activity past = next(history);
		past.findViewById(R.id.button_view_questions).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Activity review = next(past);
		for (int n = 1; n <= 3; n++) {
			assertEquals(n + " of 3", text(review, R.id.card_x_of_y_title));
			review.findViewById(R.id.button_next_question).performClick();
		}
		assertTrue(review.isFinishing());
	}

	@Test
	public void fullVersionGroupsBySectionAndExpandsUnlocked() throws Exception {
		// Recording the "purchase" unlock switches the menu to the full content, grouped by
		// section with the first group expanded.
		EMTPASSLiteApplication.stateDbHelper.addUnlock("purchase");
		ExamMenuActivity menu = openMenu();
		assertEquals("Medical Emergencies", menu.groupData.get(0).get("name"));
		assertEquals("Cardiac Emergencies", menu.childData.get(0).get(0).get("name"));
		assertTrue(menu.getExpandableListView().isGroupExpanded(0));
	}

	static void answer(ExamSession session, int index, boolean right) {
		Question q = (Question) session.deck.get(index);
		for (Answer a : q.answers) {
			// With right false, every wrong answer is saved in turn, so the last wrong one stays
			// chosen.
			if (a.correct == right) {
				q.saveSelectedAnswer(a.dbId);
			}
		}
		session.curIndex = index;
		// cardCompleted records the answer at curIndex, updating the counts and the stored
		// session.
		session.cardCompleted();
	}

	@Test
	public void scoringCountsAnsweredQuestionsAndFinishesWhenAllAre() {
		ExamSession session = ExamSession.newForExam(1L);
		answer(session, 0, true);
		answer(session, 1, false);
		// Answering question 2 again replaces its wrong answer, so the counts become 2 right and 0
		// wrong.
		answer(session, 1, true);
		assertEquals(2, session.correctCount);
		assertEquals(0, session.incorrectCount);
		assertFalse(session.isComplete());
		answer(session, 2, false);
		answer(session, 3, true);
		// With all four answered the session is complete, and the stored row has 3 correct of 4.
		assertTrue(session.isComplete());
		BaseSession stored = BaseSession.readSessionForStartTime(PassDbHelper.dateToDbString(session.startedAt));
		assertEquals(3, stored.correctCount);
		assertEquals(4, stored.totalCount);
	}

	@Test
	public void examFinishedAtItsFirstSaveIsStored() {
		ExamSession whole = ExamSession.newForExam(1L);
		for (Card card : whole.deck) {
			((Question) card).setChosenAnswerId(((Question) card).correctAnswerId);
		}
		// Every answer is set before the first cardCompleted call, so a single save must already
		// store a complete session.
		whole.cardCompleted();
		assertTrue(BaseSession.readSessionForStartTime(PassDbHelper.dateToDbString(whole.startedAt)).isComplete());
	}

	@Test
	public void predictedStatusAndAudioFollowScoreBands() {
		ExamSession session = ExamSession.newForExam(1L);
		int[] expected = {BaseSession.PREDICTIVE_RESULT_FAIL, BaseSession.PREDICTIVE_RESULT_FAIL,
				BaseSession.PREDICTIVE_RESULT_BORDERLINE, BaseSession.PREDICTIVE_RESULT_PASS,
				BaseSession.PREDICTIVE_RESULT_PASS}; // borderline from 2, pass from 3 (of 4)
		for (int correct = 0; correct <= 4; correct++) {
			assertEquals(expected[correct], session.predictedStatus(correct));
		}
		session.correctCount = 2;
		// A score of 2 falls in the borderline band, so the audio chosen is borderline.mp3.
		assertTrue(session.scoreDescriptionAudioContentLocator().url().toString().endsWith("borderline.mp3"));
	}

	@Test
	public void unlockNeedsTheMinimumScoreAndHappensOnce() {
		ExamSession session = ExamSession.newForExam(1L);
		session.correctCount = 2;
		// A score of 2 is below the unlock minimum, so nothing unlocks; 3 unlocks exam 2 and
		// returns its full name, and a second call returns nothing because it is already unlocked.
		assertTrue(session.examsUnlockedByScore().isEmpty());
		assertFalse(Exam.isUnlocked(2L));
		session.correctCount = 3;
		assertEquals(Arrays.asList("Sample Sample Exam 2"), session.examsUnlockedByScore());
		assertTrue(Exam.isUnlocked(2L));
		assertTrue(session.examsUnlockedByScore().isEmpty());
	}

	@Test
	public void resumePointIsFirstUnansweredQuestion() {
		ExamSession session = ExamSession.newForExam(1L);
		answer(session, 0, true);
		answer(session, 1, false);
		Exam exam = Exam.examById(1L);
		// With questions 1 and 2 answered, the unfinished session resumes at index 2; once all
		// four are answered, no unfinished session is found.
		assertEquals(2, ExamSession.findUnfinishedSessionForExam(exam).curIndex);
		answer(session, 2, true);
		answer(session, 3, true);
		assertNull(ExamSession.findUnfinishedSessionForExam(exam));
	}
}
