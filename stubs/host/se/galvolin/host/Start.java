// The start: runs the app as the phone does, from the launcher icon, printing and drawing each screen.
package se.galvolin.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * {@code mvn -B test -Dtest=Start [-Dstart.user=name:password]}: with start.user the account is
 * registered at the game server stand-in and auto-login stored first, so the start ends on the main
 * screen; without it, on the login screen. Screens go to target/screens/.
 */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private int screens;

	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user", "");
		if (user.contains(":")) {
			String name = user.substring(0, user.indexOf(':')), password = user.substring(user.indexOf(':') + 1);
			Phone.registerAccount(name, password);
			Phone.storeAutologin(name, password);
		}
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		Phone.onScreen = this::show;
		Activity last = Phone.launch();
		System.out.println("Ends on " + (last == null ? "no screen" : last.getClass().getSimpleName()));
		for (Object outside : Phone.outside) {
			System.out.println("Sent to another app: " + outside);
		}
	}

	private void show(Activity activity) {
		String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
		System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
		for (String text : Phone.texts(activity)) {
			System.out.println("   " + text.replace('\n', ' '));
		}
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog d : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			View w = d.getWindow().getDecorView();
			if (d.isShowing() && w.getWidth() > 0) {
				canvas.save();
				canvas.translate((root.getWidth() - w.getWidth()) / 2f, (root.getHeight() - w.getHeight()) / 2f);
				w.draw(canvas);
				canvas.restore();
			}
		}
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.out.println("   -> " + file);
	}
}
