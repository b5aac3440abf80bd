package se.galvolin.quizcross.game;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.stubserver.GameServer;

/** A player's way to the board, through its sidebar and a round's questions. */
final class Board {

	private Board() {
	}

	/** Signs in on the phone, opens the game list and taps the game's row; the board's first popups answered. */
	static GameActivity openBoard(String name) throws Exception {
		GameActivity board = openGame(Hands.signedIn(name));
		Hands.tap(board, "OK");
		Phone.pass(3300);
		return board;
	}

	/** Taps the first game's row in the game list. */
	static GameActivity openGame(Activity main) throws Exception {
		Hands.tap(main, R.id.item_background);
		return (GameActivity) Phone.follow();
	}

	/** Opens the board's sidebar from the action bar once the last slide is over, then taps the item (if any). */
	static void sidebar(Activity board, String item) throws Exception {
		Phone.pass(600);
		Hands.tap(board, R.id.actionbar_notifcation_textview);
		Phone.pass(600);
		if (item != null) {
			Hands.tap(board, item);
			Phone.pass(600);
		}
	}

	/** The hint a tap on the tile showed. */
	static String hint(Activity board, int tile) {
		return ((TextView) board.findViewById(tile).findViewById(R.id.txt_hint_message_line_1)).getText().toString();
	}

	private static JsonNode bank;

	/** The right answer to the question, as a player who knows it (from the stand-in's question bank). */
	static String rightAnswer(String question) throws Exception {
		if (bank == null)
			bank = new ObjectMapper().readTree(GameServer.class.getResourceAsStream("questions.json")).get("questions");
		for (JsonNode category : bank)
			for (JsonNode q : category)
				if (q.get(0).asText().equals(question))
					return q.get(1).asText();
		throw new AssertionError("unknown question " + question);
	}

	/** Opens the tile's round from the board, plays it (a right or wrong answer to each question, Next between them) and returns to the board. */
	static void playRound(Activity board, int tile, boolean... right) throws Exception {
		Activity questions = Hands.questions(board, tile);
		for (int i = 0; i < right.length; i++) {
			if (i > 0)
				Hands.tap(questions, R.id.gamequestion_next);
			answer(questions, i, right[i]);
			Phone.pass(3600);
		}
		roundEnd();
	}

	/** After the last answer: the round-end ad closes itself after 5 s, then the round's screen closes to the board. */
	static Activity roundEnd() throws Exception {
		Phone.pass(5000);
		return Phone.follow();
	}

	static final int[] ANSWERS = { R.id.gamequestion_answer1, R.id.gamequestion_answer2, R.id.gamequestion_answer3, R.id.gamequestion_answer4 };
	private static final int[] CARDS = { R.id.gamequestion_questiontext1, R.id.gamequestion_questiontext2, R.id.gamequestion_questiontext3,
			R.id.gamequestion_questiontext4 };

	/** The question card's text (its fifth child, as QuestionCard lays it out). */
	static String question(Activity screen, int index) {
		return ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(CARDS[index])).getChildAt(0)).getChildAt(4)).getText().toString();
	}

	/** The question text of the card drawn on top: the last shown card in drawing order that hasn't slid out. */
	static TextView topQuestion(Activity screen) {
		ViewGroup cards = (ViewGroup) screen.findViewById(CARDS[0]).getParent();
		for (int i = cards.getChildCount() - 1; i >= 0; i--) {
			View card = cards.getChildAt(i);
			Transformation moved = new Transformation();
			if (card.getAnimation() != null)
				card.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), moved);
			float[] m = new float[9];
			moved.getMatrix().getValues(m);
			if (card.isShown() && Math.abs(m[Matrix.MTRANS_X]) < card.getWidth())
				return (TextView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(4);
		}
		throw new AssertionError("no question card shown");
	}

	/** Waits for the answers of question index to show and taps the right one or a wrong one; returns the button. */
	static Button answer(Activity screen, int index, boolean right) throws Exception {
		Phone.pass(4600);
		String correct = rightAnswer(question(screen, index));
		for (int id : ANSWERS) {
			Button b = (Button) screen.findViewById(id);
			if (b.getText().toString().equals(correct) == right) {
				b.performClick();
				return b;
			}
		}
		throw new AssertionError();
	}
}
