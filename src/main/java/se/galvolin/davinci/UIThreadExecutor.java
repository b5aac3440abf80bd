/*
 * Runs each command by posting it to the Looper of the thread that constructed this executor.
 */
package se.galvolin.davinci;

import android.os.Handler;

import java.util.concurrent.Executor;

public class UIThreadExecutor implements Executor {

	private Handler handler = new Handler();

	@Override
	public void execute(Runnable command) {
		handler.post(command);
	}

}
