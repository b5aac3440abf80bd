/*
 * Base fragment that runs subclass setup through myOnCreate only when no reboot is pending and a
 * user exists, and throws if an override skips super. myOnCreate registers the fragment with the
 * event handler, and onDestroy unregisters it. Views are built through myOnCreateView only after
 * the host BaseFragmentActivity reports that it was created.
 */
package se.galvolin.quizcross.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import se.galvolin.davinci.DaVinci;
import se.galvolin.quizcross.MagQuiz;

public class BaseFragment extends SherlockFragment {

	protected final String TAG = this.getClass().getSimpleName();

	boolean myOnCreateWasCalled = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// On this early return myOnCreate never runs, so the fragment is not registered for
		// events; the unregister in onDestroy still runs.
		if (MagQuiz.isReboot() || DaVinci.getUser() == null) {
			return;
		}

		// The flag is cleared first so that only the super call inside an override can set it
		// again.
		myOnCreateWasCalled = false;
		this.myOnCreate(icicle);
		if (!myOnCreateWasCalled) {
			throw new RuntimeException("Super was not called.");
		}

		this.setRetainInstance(false);

	}

	/**
	 * This function will be called in onCreate for this Fragment. It should be
	 * overridden instead of onCreate.
	 */
	public void myOnCreate(Bundle icicle) {
		DaVinci.getEventHandler().registerListeners(this);
		myOnCreateWasCalled = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the saved state non-empty
		outState.putString("DO NOT CRASH", "OK");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The cast needs the host to be a BaseFragmentActivity; until its myOnCreate has run, this
		// returns no view.
		if (!((BaseFragmentActivity) getActivity()).isCreated())
			return null;
		
		return this.myOnCreateView(inflater, container, savedInstanceState);
	}

	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onEntered() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DaVinci.getEventHandler().unRegisterListeners(this);
	}
}
