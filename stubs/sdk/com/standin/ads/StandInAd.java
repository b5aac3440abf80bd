// Shared part of the ad-network stand-ins in stubs/sdk: main-looper callbacks, placeholder banner and full-screen ad.
package com.standin.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class StandInAd {

	/** A full-screen ad closes itself after this long, as a played-out ad does; a tap or back closes it sooner. */
	public static final long SHOW_MS = 5000;

	private StandInAd() {
	}

	/** Runs r on the main looper, the way the networks deliver their callbacks. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The plain placeholder an ad network fills a banner with. */
	public static TextView view(Context context, String network) {
		TextView v = new TextView(context);
		v.setText("Ad (" + network + ")");
		v.setGravity(Gravity.CENTER);
		v.setTextColor(Color.WHITE);
		v.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		v.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		return v;
	}

	/** Shows a full-screen placeholder ad; onShown is posted once it is up, onDismissed runs once it closes. */
	public static void show(Context context, String network, Runnable onShown, final Runnable onDismissed) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView v = view(context, network);
		v.setOnClickListener(x -> dialog.dismiss());
		dialog.setContentView(v);
		dialog.setOnDismissListener(d -> onDismissed.run());
		dialog.show();
		post(onShown);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}, SHOW_MS);
	}
}
