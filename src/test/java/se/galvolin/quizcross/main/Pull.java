package se.galvolin.quizcross.main;

import android.view.MotionEvent;
import android.view.View;

import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;

/** The game list's own gesture. */
final class Pull {

	private Pull() {
	}

	/** Pulls the game list down (the refresh itself runs on a thread of its own). */
	static void down(MainActivity main) throws Exception {
		View list = main.findViewById(R.id.listview);
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
		Phone.pass(300);
	}
}
