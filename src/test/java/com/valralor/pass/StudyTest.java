/*
 * Robolectric tests of study mode: the menu's challenge and topic entries, hint, image zoom,
 * flipping between question and answer, navigation and mastering, the results screen and its
 * shares, the history list, and how StudySession builds decks. It reuses ReviewTest's view helpers
 * and master(), and adds click(), which also runs the main looper long enough for the flip
 * animation to finish. A topic session takes that topic's unmastered cards in display order. A
 * negative id asks for a challenge of that many random cards, capped at every card there is.
 */
package com.valralor.pass;

import static com.valralor.pass.ReviewTest.ids;
import static com.valralor.pass.ReviewTest.master;
import static com.valralor.pass.ReviewTest.shown;
import static com.valralor.pass.ReviewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valralor.pass.models.StudySession;
import com.valralor.passengine.emtpasslite.R;

import net.normenex.android.widgets.ImageViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/** Study mode on the sample cards: 1, 2 (topic 2), 3, 4 (topic 3, card 4 without hint), 5 (images), 6 (topic 4). */
public class StudyTest extends AppTest {

	/** Opens the study of a topic with the intent the study menu sends. */
	static StudyAdministerActivity study(long topicId) {
		// The topic id goes in the session-id extra, as in ReviewTest.review.
		Intent intent = new Intent().putExtra("extra_session_id", topicId);
		return Robolectric.buildActivity(StudyAdministerActivity.class, intent).setup().get();
	}

	static void click(Activity a, int id) {
		// Every tap is followed by idling, even without a flip, so callers never idle for
		// themselves.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the flip takes 2 x 500 ms
	}

	@Test
	public void challengeOrTopicOpensCardsHintFlipZoomNavigateMaster() throws Exception {
		StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
		// Consumes the intro intent that the first launch starts.
		shadowOf(menu).getNextStartedActivity(); // the intros, on first launch
		ExpandableListView list = menu.getExpandableListView();
		list.expandGroup(0); // Challenge Me
		// Flat position 1 is the first child of group 0; ten cards are asked for, but the sample
		// has only six, so all six come.
		list.performItemClick(null, 1, 0); // 10 Questions: all six cards
		Activity challenge = next(menu);
		assertEquals("Study: Challenge Me", challenge.getTitle().toString());
		assertEquals("1 of 6", text(challenge, R.id.card_x_of_y_title));
		list.expandGroup(2); // Bleeding Control has no children: its cards open at once
		Activity study = next(menu);
		assertEquals("Study: Bleeding Control", study.getTitle().toString());
		assertTrue(text(study, R.id.question_text).startsWith("What is the first step"));
		assertTrue(shown(study, R.id.question_image_layout));
		assertFalse(shown(study, R.id.hint_text));
		// The hint stays hidden until it is asked for.
		click(study, R.id.button_show_hint);
		assertEquals("Hint: Use your hands or a dressing.", text(study, R.id.hint_text));
		click(study, R.id.question_image);
		Intent zoom = shadowOf(study).getNextStartedActivity();
		// The zoom intent carries the image's file name, and an ImageViewer built from that intent
		// must load a drawable.
		assertEquals("2", zoom.getStringExtra(ImageViewer.EXTRA_DATA_FILE_NAME));
		assertNotNull(((ImageView) Robolectric.buildActivity(ImageViewer.class, zoom).setup().get()
			.findViewById(R.id.image_view)).getDrawable());
		// Show answer and show question swap which section is visible.
		click(study, R.id.button_show_answer);
		assertTrue(shown(study, R.id.answer_section));
		assertFalse(shown(study, R.id.question_section));
		assertEquals("Firm direct pressure on the wound.", text(study, R.id.answer_text));
		assertTrue(shown(study, R.id.answer_image_layout));
		click(study, R.id.button_show_question);
		assertTrue(shown(study, R.id.question_section));
		assertFalse(shown(study, R.id.answer_section));
		click(study, R.id.button_next_question);
		assertEquals("2 of 2", text(study, R.id.card_x_of_y_title));
		assertTrue(text(study, R.id.question_text).startsWith("A dressing soaks through"));
		click(study, R.id.button_prev_question);
		assertEquals("1 of 2", text(study, R.id.card_x_of_y_title));
		click(study, R.id.button_show_answer);
		// Mastering card 1 of 2 moves on to 2 of 2, and the database marks card 5, the topic's
		// first card, as mastered.
		master(study);
		assertEquals(study.getString(R.string.mastered_card_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("2 of 2", text(study, R.id.card_x_of_y_title));
		assertTrue(EMTPASSLiteApplication.getPkgdDatabase().readStudyCard(5L).mastered);
	}

	@Test
	public void cardWithoutHintHidesHintButton() {
		// Topic 3 holds cards 3 and 4, and card 4 has no hint.
		StudyAdministerActivity study = study(3);
		click(study, R.id.button_next_question); // card 4
		// A card with no hint hides both the hint button and the hint text.
		assertFalse(shown(study, R.id.button_show_hint));
		assertFalse(shown(study, R.id.hint_text));
	}

	@Test
	public void resultsShowCountsEmailShareAndViewCardsAgain() throws Exception {
		// Flips card 3, moves on, then flips and masters card 4, the last card, which leads to the
		// results.
		StudyAdministerActivity study = study(3);
		click(study, R.id.button_show_answer);
		click(study, R.id.button_next_question);
		click(study, R.id.button_show_answer);
		master(study); // the last card: moves on to the results
		Intent toResults = shadowOf(study).getNextStartedActivity();
		Activity results = Robolectric.buildActivity(StudyResultsActivity.class, toResults).setup().get();
		assertEquals("You have finished studying \"Breathing\".", text(results, R.id.results_message));
		ViewGroup rows = results.findViewById(R.id.insert_details_rows_here);
		// Both cards were flipped, so both count as completed; only card 4 was mastered.
		String[] expected = {"2 Total Cards", "2 Completed", "1 Mastered"};
		for (int i = 0; i < expected.length; i++) {
			View row = rows.getChildAt(i);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.count)).getText() + " " + ((TextView) row.findViewById(R.id.label)).getText());
		}
		results.findViewById(R.id.button_email_share).performClick();
		Intent email = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Completed Cards: 2\nMastered: 1\n"));
		results.findViewById(R.id.button_social_share).performClick();
		Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just finished 2 \"Breathing\" study cards in"));
		assertTrue(shown(results, R.id.button_view_questions));
		results.findViewById(R.id.button_view_questions).performClick();
		// The returned result restarts study on card 3 with the question side showing, the
		// mastered button hidden and answerWasShown reset.
		shadowOf(study).receiveResult(toResults, shadowOf(results).getResultCode(), null);
		assertEquals("1 of 2", text(study, R.id.card_x_of_y_title)); // card 3; card 4 is mastered
		assertTrue(text(study, R.id.question_text).startsWith("Name a sign"));
		assertTrue(shown(study, R.id.question_section));
		assertFalse(shown(study, R.id.answer_section));
		assertFalse(shown(study, R.id.button_mastered));
		assertFalse(study.session.answerWasShown);
	}

	@Test
	public void nextWithoutFlippingStillGivesResults() throws Exception {
		// With card 1 mastered, topic 2's deck holds only card 2.
		EMTPASSLiteApplication.getPkgdDatabase().setMastered("study_cards", 1L);
		StudyAdministerActivity study = study(2);
		assertEquals("1 of 1", text(study, R.id.card_x_of_y_title));
		// Next without flipping still leads to results; the card counts in the total but not as
		// completed.
		click(study, R.id.button_next_question);
		Activity results = next(study);
		assertEquals("1 Total Cards", ReviewTest.row(results, 0));
		assertEquals("0 Completed", ReviewTest.row(results, 1));
	}

	@Test
	public void historyListsEmailsAndOpensPastSessions() throws Exception {
		StudySession session = new StudySession(4L);
		session.startedAt = new Date(session.startedAt.getTime() - 60000); // begun a minute ago,
		session.getFirstCard();
		session.save();
		session.endedAt = session.startedAt; // first saved then,
		// Completed counts the flipped card, so after this save the history shows 1 of 2.
		session.answerWasShown = true;
		session.save(); // flipped now
		Activity history = Robolectric.buildActivity(StudyHistoryViewActivity.class).setup().get();
		ListView list = history.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bleeding Control", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
		assertEquals("2 Total Cards", ((TextView) row.findViewById(R.id.results_text_1)).getText().toString());
		assertEquals("1 Completed", ((TextView) row.findViewById(R.id.results_text_2)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.duration_text)).getText().toString().startsWith("00:01:"));
		shadowOf(history).clickMenuItem(R.id.share);
		Intent email = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Study Topic: Bleeding Control\nStarted"));
		list.performItemClick(row, 0, 0);
		Activity results = next(history);
		assertEquals(StudyResultsActivity.class, results.getClass());
		// Row 1 of the results is Completed, matching the history's count of 1.
		assertEquals("1", ((TextView) ((ViewGroup) results.findViewById(R.id.insert_details_rows_here)).getChildAt(1).findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void challengeTakesThatManyRandomCardsOrAll() {
		// A challenge of ten finds only six sample cards, so all six come.
		assertEquals(6, new StudySession(-10L).deck.size());
		// Adds 40 cards to topic 4, ids 100 to 139, making 46 cards in all.
		for (int id = 100; id < 140; id++) {
			EMTPASSLiteApplication.getPkgdDatabase().mDb.execSQL(
				"INSERT INTO study_cards (id, topic_id, name, question, answer, display_order) VALUES (?, 4, 'c', 'q', 'a', ?)",
				new Object[] {id, id});
		}
		// Thirty of the 46 cards are taken; asking for fifty is capped at all 46.
		assertEquals(30, new StudySession(-30L).deck.size());
		assertEquals(46, new StudySession(-50L).deck.size());
	}

	@Test
	public void topicDeckIsItsUnmasteredCardsInOrderUntilNoneIsLeft() {
		StudySession session = new StudySession(2L);
		// Topic 2 holds cards 1 and 2 in order; once card 1 is mastered, it leaves both the topic
		// deck and the challenge deck.
		assertEquals(Arrays.asList(1L, 2L), ids(session.deck));
		session.getFirstCard();
		session.masterCurrentCard();
		assertEquals(Arrays.asList(2L), ids(new StudySession(2L).deck));
		assertFalse(ids(new StudySession(-10L).deck).contains(1L));
		session.getNextCard();
		session.masterCurrentCard();
		// With both cards mastered, the screen shows the all-mastered message for Airway and hides
		// navigation.
		StudyAdministerActivity study = study(2);
		assertEquals(study.getString(R.string.all_study_cards_mastered_text, "Airway"), text(study, R.id.all_cards_mastered_text));
		assertFalse(shown(study, R.id.navigation_buttons));
	}
}
