/*
 * Robolectric tests of review mode on the sample topics: the topic menu, the answer, show, next,
 * previous and master flow on the administer screen, the results screen with its share intents and
 * its return to incorrect answers, the history list, and how ReviewSession builds its deck. The
 * static helpers read and drive views by id, and StudyTest reuses them. Each test builds
 * activities with Robolectric.buildActivity(...).setup() and follows started intents with the
 * inherited next(...). Mastering writes to the packaged database, so later sessions and assertions
 * see the mastered flag.
 */
package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.models.Card;
import com.valralor.pass.models.ReviewSession;
import com.valralor.passengine.emtpasslite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** Review mode on the sample topics: 1 parent of 2 (forced order: 101, 201, 302) and 3; 4 without children. */
public class ReviewTest extends AppTest {

	/**
	 * Reads a view's text as a String; it throws ClassCastException if the id is not a TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * True only for VISIBLE, so both INVISIBLE and GONE count as not shown.
	 */
	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens the review of a topic with the intent the review menu sends. */
	static ReviewAdministerActivity review(long topicId) {
		// The topic id travels under the session-id extra, which the administer activity reads to
		// build its deck.
		Intent intent = new Intent().putExtra("extra_session_id", topicId);
		// setup() runs the lifecycle through resume and makes the activity visible, so its views
		// are in place before the test reads them.
		return Robolectric.buildActivity(ReviewAdministerActivity.class, intent).setup().get();
	}

	/** Chooses the answer with this text, as a tap on it does. */
	static void choose(Activity a, String answer) {
		RadioGroup group = a.findViewById(R.id.answers_radio_group);
		// Clicks every button whose label matches, not only the first; a label that is absent
		// clicks nothing, and the failure shows up in a later assertion.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(answer)) {
				group.getChildAt(i).performClick();
			}
		}
	}

	static void master(Activity a) {
		a.findViewById(R.id.button_mastered).performClick();
		// Advances the main looper by the mastered-message timer, so the delayed move to the next
		// card or to the results runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseAdministerActivity.SHOW_MASTERED_MESSAGE_TIMER));
	}

	/** A results screen's detail row i, as "count label". */
	static String row(Activity results, int i) {
		// Rows are the children of the details container in order; in review results, row 0 is the
		// total and row 3 the unanswered count.
		View row = ((ViewGroup) results.findViewById(R.id.insert_details_rows_here)).getChildAt(i);
		return ((TextView) row.findViewById(R.id.count)).getText() + " " + ((TextView) row.findViewById(R.id.label)).getText();
	}

	static List<Long> ids(List<Card> deck) {
		// Maps a deck to its card database ids, keeping deck order, so tests can compare order
		// with List.equals.
		List<Long> ids = new ArrayList<Long>();
		for (Card card : deck) {
			ids.add(card.dbId);
		}
		return ids;
	}

	@Test
	public void menuOpensTopicsAndReviewAnswersShowsNavigatesAndMasters() throws Exception {
		ReviewMenuActivity menu = Robolectric.buildActivity(ReviewMenuActivity.class).setup().get();
		// Consumes the intro intent, so later getNextStartedActivity calls see only what the menu
		// itself starts.
		shadowOf(menu).getNextStartedActivity(); // the intros, on first launch
		ExpandableListView list = menu.getExpandableListView();
		list.expandGroup(0);
		assertTrue(list.isGroupExpanded(0));
		assertFalse(ExamTest.padlock(menu, 0, 0)); // topics are never locked
		// Expanding a group that has children starts no activity.
		assertNull(shadowOf(menu).peekNextStartedActivity());
		list.expandGroup(1); // Bleeding Control has no children: its review opens at once
		assertFalse(list.isGroupExpanded(1));
		assertEquals(4L, shadowOf(menu).getNextStartedActivity().getLongExtra("extra_session_id", 0));
		// With group 0 expanded, flat position 0 is its header and position 1 is its first child.
		list.performItemClick(null, 1, 0); // Airway, the first child of group 0
		Activity review = next(menu);
		assertEquals("Review: Airway", review.getTitle().toString());
		assertEquals("1 of 3", text(review, R.id.card_x_of_y_title));
		assertTrue(text(review, R.id.question_text).contains("opens the airway"));
		// The show-answer button stays hidden until an answer is chosen.
		assertFalse(shown(review, R.id.button_show_answer));
		choose(review, "Recovery position");
		assertTrue(shown(review, R.id.button_show_answer));
		review.findViewById(R.id.button_show_answer).performClick();
		assertTrue(shown(review, R.id.answer_section));
		assertTrue(text(review, R.id.rationale_text).startsWith("The head-tilt chin-lift"));
		assertEquals("Head-tilt chin-lift", text(review, R.id.correct_answer_button));
		assertEquals("Recovery position", text(review, R.id.selected_answer_text));
		// The wrong choice shows the incorrect-answer drawable, checked by the resource id the
		// shadow recorded when the drawable was made.
		assertEquals(R.drawable.your_answer_incorrect,
			shadowOf(((ImageView) review.findViewById(R.id.selected_answer_image)).getDrawable()).getCreatedFromResId());
		assertTrue(shown(review, R.id.button_mastered));
		review.findViewById(R.id.button_next_question).performClick();
		assertEquals("2 of 3", text(review, R.id.card_x_of_y_title));
		// Going back keeps the answer chosen earlier on card 1.
		review.findViewById(R.id.button_prev_question).performClick();
		assertEquals("Recovery position", text(review, R.id.selected_answer_text));
		review.findViewById(R.id.button_next_question).performClick();
		choose(review, "Back blows");
		review.findViewById(R.id.button_show_answer).performClick();
		// Mastering card 201 moves straight on to card 3, and its flag is stored in the database,
		// as checked below.
		master(review);
		assertEquals(review.getString(R.string.mastered_question_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("3 of 3", text(review, R.id.card_x_of_y_title));
		assertTrue(EMTPASSLiteApplication.getPkgdDatabase().readQuestion(201L).mastered);
	}

	@Test
	public void resultsShowCountsEmailShareAndViewIncorrectAgain() throws Exception {
		// Topic 2 is Airway, whose forced order gives cards 101, 201 and 302.
		ReviewAdministerActivity review = review(2);
		choose(review, "Head-tilt chin-lift");
		review.findViewById(R.id.button_show_answer).performClick();
		review.findViewById(R.id.button_next_question).performClick();
		review.findViewById(R.id.button_next_question).performClick(); // 201 left unanswered
		choose(review, "About 10 cm");
		review.findViewById(R.id.button_show_answer).performClick();
		// Expected counts: 101 correct, 201 unanswered, and 302 both incorrect and mastered, so 3
		// total with 1 in each of the other rows.
		master(review); // the last question: moves on to the results
		Intent toResults = shadowOf(review).getNextStartedActivity();
		// The results activity is built by hand from the captured intent, so the review activity
		// stays alive to receive its result later.
		Activity results = Robolectric.buildActivity(ReviewResultsActivity.class, toResults).setup().get();
		ViewGroup rows = results.findViewById(R.id.insert_details_rows_here);
		String[] expected = {"3 Total Questions", "1 Correct Answers", "1 Incorrect Answers", "1 Unanswered", "1 Mastered"};
		for (int i = 0; i < expected.length; i++) {
			View row = rows.getChildAt(i);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.count)).getText() + " " + ((TextView) row.findViewById(R.id.label)).getText());
		}
		results.findViewById(R.id.button_email_share).performClick();
		// Each share button starts a chooser, and the intent actually sent sits in the chooser's
		// EXTRA_INTENT.
		Intent email = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Review Topic: Airway\n"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Mastered: 1\n"));
		results.findViewById(R.id.button_social_share).performClick();
		Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just mastered 1 \"Airway\" question in"));
		results.findViewById(R.id.button_view_questions).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Incorrect Answers
		shadowOf(Looper.getMainLooper()).idle();
		// Hands the results' result code back to the review, as a return from that activity would,
		// so the review moves to the chosen subset.
		shadowOf(review).receiveResult(toResults, shadowOf(results).getResultCode(), null);
		assertEquals("2 of 3", text(review, R.id.card_x_of_y_title)); // 201: not answered correctly, not mastered
		choose(review, "Rescue breaths");
		review.findViewById(R.id.button_show_answer).performClick();
		review.findViewById(R.id.button_prev_question).performClick(); // 101 was right: nothing earlier in this round
		// Mastering here stores 201 and not 101, which shows that Prev left the card unchanged.
		master(review);
		assertTrue(EMTPASSLiteApplication.getPkgdDatabase().readQuestion(201L).mastered);
		assertFalse(EMTPASSLiteApplication.getPkgdDatabase().readQuestion(101L).mastered);
	}

	@Test
	public void nextWithoutAnAnswerStillGivesResults() throws Exception {
		// With 101 and 201 mastered, topic 2's deck holds only 302.
		EMTPASSLiteApplication.getPkgdDatabase().setMastered(PackagedDbHelper.DBTABLE_QUESTIONS, 101L);
		EMTPASSLiteApplication.getPkgdDatabase().setMastered(PackagedDbHelper.DBTABLE_QUESTIONS, 201L);
		ReviewAdministerActivity review = review(2);
		assertEquals("1 of 1", text(review, R.id.card_x_of_y_title));
		// Next on the last card with no answer still opens the results, and the card counts in the
		// Unanswered row.
		review.findViewById(R.id.button_next_question).performClick();
		Activity results = next(review);
		assertEquals("Results: Airway", results.getTitle().toString());
		assertEquals("1 Unanswered", row(results, 3));
	}

	@Test
	public void historyListsEmailsAndOpensPastReviews() throws Exception {
		ReviewSession session = new ReviewSession(4L);
		session.startedAt = new Date(session.startedAt.getTime() - 60000); // begun a minute ago,
		session.getFirstCard();
		session.save();
		session.endedAt = session.startedAt; // first saved then,
		// Answers the first card correctly before the second save.
		session.currentQuestion().saveSelectedAnswer(session.currentQuestion().correctAnswerId);
		session.save(); // answered now
		Activity history = Robolectric.buildActivity(ReviewHistoryViewActivity.class).setup().get();
		ListView list = history.findViewById(android.R.id.list);
		// getView builds the first row straight from the adapter, without a layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bleeding Control", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
		// One correct out of topic 4's four cards; the other three were never answered.
		assertEquals("1 / 4", ((TextView) row.findViewById(R.id.results_text_2)).getText().toString());
		assertEquals("3 Unanswered", ((TextView) row.findViewById(R.id.results_text_3)).getText().toString());
		// The minute between startedAt and the save shows as a duration that starts with 00:01:.
		assertTrue(((TextView) row.findViewById(R.id.duration_text)).getText().toString().startsWith("00:01:"));
		shadowOf(history).clickMenuItem(R.id.share);
		Intent email = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Review Topic: Bleeding Control\n"));
		// Tapping the row opens that past session's results, with a score of 1.
		list.performItemClick(row, 0, 0);
		Activity results = next(history);
		assertEquals("Results: Bleeding Control", results.getTitle().toString());
		assertEquals("1", text(results, R.id.results_score));
	}

	@Test
	public void deckKeepsDisplayOrderOnlyWhenTheTopicForcesIt() {
		// Topic 2 forces display order, so its deck is always 101, 201, 302.
		assertEquals(Arrays.asList(101L, 201L, 302L), ids(new ReviewSession(2L).deck));
		List<Long> inOrder = Arrays.asList(102L, 104L, 203L, 303L);
		boolean shuffled = false;
		// Topic 4 shuffles: each of up to 20 decks must hold the same four ids, and at least one
		// must leave display order, since four cards have 24 orders and a long run in order is
		// very unlikely.
		for (int i = 0; i < 20 && !shuffled; i++) {
			List<Long> deck = ids(new ReviewSession(4L).deck);
			assertEquals(new HashSet<Long>(inOrder), new HashSet<Long>(deck));
			shuffled = !deck.equals(inOrder);
		}
		assertTrue(shuffled);
	}

	@Test
	public void masteredQuestionsAreLeftOutUntilNoneIsLeft() {
		ReviewSession session = new ReviewSession(2L);
		session.getFirstCard();
		// masteredCount counts this session's masteries, and a fresh session leaves the mastered
		// 101 out.
		session.masterCurrentCard();
		assertEquals(1, session.masteredCount);
		assertEquals(Arrays.asList(201L, 302L), ids(new ReviewSession(2L).deck));
		session.getNextCard();
		session.masterCurrentCard();
		session.getNextCard();
		session.masterCurrentCard();
		// Once all three cards are mastered, the screen shows the all-mastered message for the
		// topic and hides navigation.
		ReviewAdministerActivity review = review(2);
		assertTrue(shown(review, R.id.all_cards_mastered_text));
		assertEquals(review.getString(R.string.all_questions_mastered_text, "Airway"), text(review, R.id.all_cards_mastered_text));
		assertFalse(shown(review, R.id.navigation_buttons));
	}
}
