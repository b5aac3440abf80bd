/*
 * Walks through writing a question, then through the list of submitted questions. The screen is
 * reached from the main screen's menu. `write` steps the wizard from the new-question card to the
 * verify step; at each step it first tries input that does not let the wizard advance. The tests
 * cover the terms popup before the first send, a send that fails while the server is down and is
 * retried on the next visit, and editing and deleting a question from the drawer.
 */
package se.galvolin.quizcross.questions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.settings.Taps;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** Submitting a question and the submitted questions. */
@RunWith(Phone.Runner.class)
public class QuestionsTest {

	/** The main screen's question item. */
	private static Activity questions(String name) throws Exception {
		// Signs the named account in, opens the question screen from the menu, and returns the
		// activity that was started.
		shadowOf(Hands.signedIn(name)).clickMenuItem(R.id.menu_submit_question);
		return Phone.follow();
	}

	/** Taps and lets the 200 ms slide run. */
	private static void step(Activity q, int id) throws Exception {
		Hands.tap(q, id);
		// 250 ms leaves the 200 ms slide time to finish before the next check.
		Phone.pass(250);
	}

	private static boolean shown(Activity q, int id) {
		// True only for `VISIBLE`; a missing id throws.
		return q.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The wizard from the new-question card to the verify step, trying each step empty first. */
	private static void write(Activity q) throws Exception {
		step(q, R.id.iv_submit_questions_new_question_card);
		// With "Red?" as the question, Next does not reach the right-answer step.
		Hands.type(q, R.id.et_submit_questions_question, "Red?");
		step(q, R.id.btn_write_question_next);
		assertFalse(shown(q, R.id.ll_submit_question_write_right_answer_view));
		Hands.type(q, R.id.et_submit_questions_question, "Which planet is red?");
		step(q, R.id.btn_write_question_next);
		// An empty right answer does not advance either.
		step(q, R.id.btn_write_right_answer_next);
		assertFalse(shown(q, R.id.ll_submit_question_write_wrong_answers_view));
		Hands.type(q, R.id.et_submit_questions_right_answer, "Mars");
		step(q, R.id.btn_write_right_answer_next);
		Hands.type(q, R.id.et_submit_questions_wrong_answer_one, "Venus");
		Hands.type(q, R.id.et_submit_questions_wrong_answer_two, "Pluto");
		// Two wrong answers are not enough to reach the category step.
		step(q, R.id.btn_write_wrong_answers_next);
		assertFalse(shown(q, R.id.ll_submit_question_category_view));
		// Back returns one step, to the right answer, keeping what was typed.
		Phone.back();
		Phone.pass(250);
		assertTrue(shown(q, R.id.ll_submit_question_write_right_answer_view));
		step(q, R.id.btn_write_right_answer_next);
		Hands.type(q, R.id.et_submit_questions_wrong_answer_three, "Saturn");
		step(q, R.id.btn_write_wrong_answers_next);
		// Done with no category chosen does not reach the verify step.
		step(q, R.id.btn_submit_question_category_done);
		assertFalse(shown(q, R.id.ll_submit_question_verify_view));
		ListView categories = (ListView) q.findViewById(R.id.lv_submit_question_category_list);
		// The second row (position and id 1) is picked; the verify view then shows it as
		// "Science".
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		step(q, R.id.btn_submit_question_category_done);
	}

	@Test
	public void aQuestionWrittenStepByStepIsSentOnceTheTermsAreAcceptedAndListedAsMine() throws Exception {
		Taps.accounts("qua1");
		Activity q = questions("qua1");
		assertTrue(Phone.texts(q).contains("You have not submitted any questions yet."));
		write(q);
		assertTrue(Phone.texts(q).containsAll(asList("Science", "Which planet is red?", "Mars", "Venus", "Pluto", "Saturn")));
		step(q, R.id.btn_submit_question_verify_confirm);
		// The first send asks for the terms. Agreeing stores the acceptance per user id and sends
		// the question.
		assertEquals("Terms", Hands.popup());
		Hands.answer("I agree");
		assertTrue(SharedSettings.getQuestionAgreementAccepted(q, DaVinci.getUser().getUserId()));
		assertTrue(shown(q, R.id.ll_submit_question_test_main));
		assertTrue(Phone.texts(q).containsAll(asList("Science", "Which planet is red?", "Right answer", "Mars")));
	}

	@Test
	public void aQuestionTheServerMissedIsSentAgainOnTheNextVisitAndTheGuideOpensInTheBrowser() throws Exception {
		Taps.accounts("qub1");
		Activity q = questions("qub1");
		Hands.tap(q, R.id.tv_submit_questions_web_link);
		// The guide link opens as the first intent sent out of the app.
		assertEquals("http://www.trivia.example/writequestions", Phone.outside.get(0).getDataString());
		// Accepting the terms beforehand skips the terms popup, so confirm sends at once.
		SharedSettings.setQuestionAgreementAccepted(q, DaVinci.getUser().getUserId());
		write(q);
		Phone.server().stop();
		try {
			step(q, R.id.btn_submit_question_verify_confirm);
		} finally {
			Phone.server().start();
		}
		// The failed send is kept as one pending post for this user.
		assertEquals(1, SharedSettings.getNumQuestionPosts(q, DaVinci.getUser().getUserId()));
		shadowOf(Phone.back()).clickMenuItem(R.id.menu_submit_question);
		q = Phone.follow();
		// Reopening the screen sends the pending post, which brings the count back to 0 and lists
		// the question.
		assertEquals(0, SharedSettings.getNumQuestionPosts(q, DaVinci.getUser().getUserId()));
		assertTrue(Phone.texts(q).containsAll(asList("Which planet is red?", "Mars")));
	}

	/** A tap on the drawer's handle: it slides closed or open. */
	private static void handle(Activity q) throws Exception {
		View drawer = q.findViewById(R.id.sd_drawer), handle = q.findViewById(R.id.sd_handle);
		// The centre of the handle, in the drawer's coordinates.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 50 ms apart make a tap. 400 ms then lets the drawer
		// slide.
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Phone.pass(400);
	}

	@Test
	public void aSubmittedQuestionIsEditedInTheWizardAndDeletedAfterThePopup() throws Exception {
		Taps.accounts("quc1");
		Taps.submitted("quc1", "Which river is longest?", "Nile", "Amazon", "Rhine", "Volga");
		Activity q = questions("quc1");
		assertTrue(Phone.texts(q).containsAll(asList("Geography", "Which river is longest?", "Nile")));
		handle(q);
		// The first tap on the handle reveals the edit button.
		assertTrue(q.findViewById(R.id.btn_view_questions_edit).isShown());
		step(q, R.id.btn_view_questions_edit);
		handle(q);
		// The wizard opens with the saved question filled in, and each later step keeps its saved
		// values.
		assertEquals("Which river is longest?", Hands.text(q, R.id.et_submit_questions_question));
		Hands.type(q, R.id.et_submit_questions_question, "Which river is the longest?");
		step(q, R.id.btn_write_question_next);
		step(q, R.id.btn_write_right_answer_next);
		step(q, R.id.btn_write_wrong_answers_next);
		step(q, R.id.btn_submit_question_category_done);
		step(q, R.id.btn_submit_question_verify_confirm);
		// The edited question is sent after the terms are agreed again, and it replaces the old
		// one in the list.
		Hands.answer("I agree");
		handle(q);
		assertTrue(Phone.texts(q).contains("Which river is the longest?"));
		step(q, R.id.btn_view_questions_delete);
		assertEquals("Delete question?", Hands.popup());
		// Deleting after the popup leaves no submitted questions.
		Hands.answer("Delete");
		assertTrue(Phone.texts(q).contains("You have not submitted any questions yet."));
	}
}
