// Stands in for the phone around the app (Android's process and activity handling, the store's billing
// service, push delivery, a network that reaches only loopback and the social network's picture host) under
// Robolectric: each test is a new app process pointed at the game server stand-in.
package se.galvolin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.applifier.impact.android.ApplifierImpact;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.PushDelivery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.galvolin.ad.AdHandler;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.GCMIntentService;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.game.sidebar.ChatActivity;
import se.galvolin.quizcross.util.ga.GoogleAnalyticsSessionManager;
import se.galvolin.quizcross.views.AvatarView;
import se.galvolin.stubserver.GameServer;

/**
 * Use with {@code @RunWith(Phone.Runner.class)}: before the app class is created, the last test's
 * process is ended (its statics reset) and the app is pointed at the game server stand-in (started
 * once); then the billing service is bound. Activities started by the app are run by {@link #follow}.
 */
public final class Phone {

	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
			call(bootstrapped, "newProcess");
			super.beforeTest(sandbox, method, bootstrapped);
			call(bootstrapped, "services");
		}

		@Override
		protected void afterTest(FrameworkMethod method, Method bootstrapped) {
			try {
				call(bootstrapped, "endProcess");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			super.afterTest(method, bootstrapped);
		}

		/** Phone as loaded in the test's sandbox. */
		private static void call(Method bootstrapped, String name) throws Exception {
			Class.forName(Phone.class.getName(), true, bootstrapped.getDeclaringClass().getClassLoader()).getMethod(name).invoke(null);
		}
	}

	private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		int state = CREATED;

		Screen(ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}
	}

	private static GameServer server;
	private static final List<Screen> stack = new ArrayList<Screen>();
	/** Intents for other apps (store page, browser, tweet), in the order the app sent them. */
	public static final List<Intent> outside = new ArrayList<Intent>();
	/** Told of each screen once it has settled (the start prints and draws it). */
	public static Consumer<Activity> onScreen;
	private static Activity unseen;
	/** AsyncTasks (the social network's graph requests among them) not yet done. */
	private static final AtomicInteger tasks = new AtomicInteger();

	private Phone() {
	}

	public static GameServer server() {
		return server;
	}

	/** Before the app class is created (main looper not yet there): only classes whose set-up makes no handler. */
	public static void newProcess() throws Exception {
		stopRequests();
		clear(DaVinci.class, MagQuiz.class, AdHandler.class, ImageLoader.class, AvatarView.class);
		set(DaVinci.class, "listeners", new ArrayList<Object>());
		set(MagQuiz.class, "reboot", true);
		if (server == null) {
			server = new GameServer().start(0);
		}
		if (System.getProperty("phone.network") == null) {
			System.setProperty("phone.network", "set");
			network();
		}
		server.forgetDevices();
		System.setProperty("davinci.url", server.url());
		stack.clear();
		outside.clear();
		unseen = null;
		onScreen = null;
		BillingService.paidForTests = false;
	}

	/**
	 * After the test: ends the screens still open (so their own timers stop, as when the process dies), stops the
	 * app's request threads and clears what a new process would not have.
	 */
	public static void endProcess() throws Exception {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				end(stack.get(i));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// The windows go with the process: a frame still due would lay the old screens out in the next
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			windows.removeView(windows.getRootView(name), true);
		}
		newProcess();
		// CommerceHelper's SKU map is set once, where the class is loaded
		set(CommerceHelper.class, "mInstance", null);
		clear(IAP.class, GoogleAnalyticsSessionManager.class, GCMIntentService.class, MainActivity.class,
				GameActivity.class, ChatActivity.class, Session.class, Crashlytics.class, FlurryAgent.class, AppEventsLogger.class,
				ApplifierImpact.class);
		FlurryAgent.events.clear();
	}

	private static void stopRequests() throws Exception {
		if (DaVinci.getRefreshCacheHandler() != null) {
			DaVinci.getRefreshCacheHandler().pause();
			((ExecutorService) field(DaVinci.getRefreshCacheHandler(), "cacheExecutor")).shutdownNow();
		}
		if (DaVinci.getExecutor() != null) {
			((ExecutorService) field(DaVinci.getExecutor(), "executor")).shutdownNow();
		}
		// The app's java.util.Timers (polling, clocks) end with their process, as Timer.cancel does
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals("java.util.TimerThread") && t.getName().startsWith("Timer-")) {
				Object queue = field(t, "queue");
				synchronized (queue) {
					Field more = t.getClass().getDeclaredField("newTasksMayBeScheduled");
					more.setAccessible(true);
					more.set(t, false);
					Method clear = queue.getClass().getDeclaredMethod("clear");
					clear.setAccessible(true);
					clear.invoke(queue);
					queue.notify();
				}
			}
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/**
	 * The phone's network, once per JVM (java.net.URL is shared by the sandboxes): the social network's
	 * picture host is answered by the Graph stand-in of the app's sandbox, loopback (the game server
	 * stand-in) by the JDK, and any other host is unreachable.
	 */
	private static void network() throws IOException {
		final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				String host = u.getHost();
				if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
					// A URL made in the context of one with the JDK's handler keeps that handler
					return new URL(u.getProtocol().equals("http") ? http : https, u.toExternalForm()).openConnection();
				}
				if (!host.equals("graph.facebook.com")) {
					throw new UnknownHostException(host);
				}
				try {
					Class<?> graph = Class.forName("com.facebook.Graph", true, Thread.currentThread().getContextClassLoader());
					return new Picture(u, (byte[]) graph.getMethod("picture", String.class).invoke(null, u.getPath().split("/")[1]));
				} catch (ReflectiveOperationException e) {
					throw new IOException(e);
				}
			}
		});
	}

	/** The picture host's answer to /{id}/picture: the account's PNG, or 404. */
	private static final class Picture extends HttpURLConnection {
		private final byte[] png;

		Picture(URL url, byte[] png) {
			super(url);
			this.png = png;
			responseCode = png == null ? HTTP_NOT_FOUND : HTTP_OK;
		}

		@Override public void connect() { connected = true; }
		@Override public void disconnect() { }
		@Override public boolean usingProxy() { return false; }
		@Override public int getResponseCode() { return responseCode; }
		@Override public String getContentType() { return "image/png"; }

		@Override
		public InputStream getInputStream() throws IOException {
			if (png == null) {
				throw new FileNotFoundException(url.toString());
			}
			return new ByteArrayInputStream(png);
		}
	}

	/** Their static fields back to null, 0 or false (strings, the log tags, stay). */
	private static void clear(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
				}
			}
		}
	}

	/**
	 * Binds the store's billing intent to the billing stand-in. Frames come as time passes (idle()
	 * lets 16 ms pass a round), so endless animations end no idle. AsyncTasks are counted for idle().
	 */
	public static void services() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(bind));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Taps the launcher icon and follows. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ActivityInfo launcher = app().getPackageManager().resolveActivity(main, 0).activityInfo;
		start(main.setClassName(launcher.packageName, launcher.name));
		return follow();
	}

	/** Starts the activity as the system does on startActivity (the one on top is paused, then stopped). */
	public static Activity start(Intent intent) throws Exception {
		Screen below = top();
		if (below != null && below.state == RESUMED) {
			below.controller.pause();
			below.state = PAUSED;
		}
		Screen s = new Screen(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
		stack.add(s);
		s.controller.create();
		// An activity that finishes in onCreate goes straight to onDestroy.
		if (!s.controller.get().isFinishing()) {
			s.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			s.state = RESUMED;
		}
		if (below != null && below.state == PAUSED) {
			below.controller.stop();
			below.state = STOPPED;
		}
		unseen = s.controller.get();
		return unseen;
	}

	/** Runs everything the app set going: requests, started activities and services, finishing screens. Returns the top screen. */
	public static Activity follow() throws Exception {
		while (true) {
			idle();
			if (unseen != null && onScreen != null) {
				onScreen.accept(unseen);
			}
			unseen = null;
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				if (next.getComponent() != null && app().getPackageName().equals(next.getComponent().getPackageName())) {
					start(next);
				} else {
					outside.add(next);
				}
				continue;
			}
			Screen top = top();
			if (top == null || !top.controller.get().isFinishing()) {
				return top == null ? null : top.controller.get();
			}
			end(top);
			stack.remove(top);
			Screen below = top();
			if (below != null) {
				if (below.state == STOPPED) {
					below.controller.restart();
				}
				below.controller.resume().topActivityResumed(true);
				below.state = RESUMED;
				unseen = below.controller.get();
			}
		}
	}

	/** Takes the screen down as the system does: paused if resumed, stopped if started, destroyed. */
	private static void end(Screen s) {
		if (s.state == RESUMED) {
			s.controller.pause();
		}
		if (s.state == RESUMED || s.state == PAUSED) {
			s.controller.stop();
		}
		s.controller.destroy();
	}

	/** Back on the top screen, then follow. */
	public static Activity back() throws Exception {
		top().controller.get().onBackPressed();
		return follow();
	}

	private static Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Waits until the app's request threads and async tasks are done and the main looper has nothing due, running started services. */
	public static void idle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int i = 0; quiet < 3; i++) {
			if (i == 3000) {
				throw new IllegalStateException("the app is still busy");
			}
			main.idleFor(Duration.ofMillis(16));
			boolean busy = runServices();
			busy |= tasks.get() > 0 || imagesLoading();
			if (DaVinci.getExecutor() != null) {
				ThreadPoolExecutor requests = (ThreadPoolExecutor) field(DaVinci.getExecutor(), "executor");
				// Shut down while a logout builds the next one
				busy |= requests.getActiveCount() > 0 || !requests.getQueue().isEmpty() || requests.isShutdown();
				((ExecutorService) field(DaVinci.getRefreshCacheHandler(), "cacheExecutor")).submit(() -> null).get();
			}
			quiet = busy || !main.isIdle() ? 0 : quiet + 1;
			Thread.sleep(5);
		}
	}

	/** Whether the image loader's threads (made once it was given its first image) have work. */
	private static boolean imagesLoading() throws Exception {
		if (!ImageLoader.getInstance().isInited()) {
			return false;
		}
		Object engine = field(ImageLoader.getInstance(), "engine");
		for (String name : new String[] { "taskDistributor", "taskExecutor", "taskExecutorForCachedImages" }) {
			ThreadPoolExecutor e = (ThreadPoolExecutor) field(engine, name);
			if (e != null && (e.getActiveCount() > 0 || !e.getQueue().isEmpty())) {
				return true;
			}
		}
		return false;
	}

	/** Lets this much phone time pass, a frame at a time (animations, scrolls and delayed posts run), then idles. */
	public static void pass(long millis) throws Exception {
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		idle();
	}

	private static boolean runServices() throws Exception {
		boolean ran = false;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ran = true) {
			// Bound services are listed too; the billing one is bound in services()
			if (i.getComponent() == null) {
				continue;
			}
			ServiceController<? extends Service> c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
			c.create().startCommand(0, 1);
			if (c.get() instanceof IntentService) {
				shadowOf((Looper) field(c.get(), "mServiceLooper")).idle();
			}
			c.destroy();
		}
		return ran;
	}

	/** Registers an account at the stand-in through the app's client, as from another phone (no device id). */
	public static User registerAccount(String name, String password) throws Exception {
		return registerAccount(name, password, null);
	}

	public static User registerAccount(String name, String password, String deviceId) throws Exception {
		Object answer = ask(new RequestRegister(name, name + "@example.org", password, deviceId));
		if (!(answer instanceof User)) {
			throw new IllegalStateException("register " + name + ": " + answer);
		}
		return (User) answer;
	}

	/** Sends the request through the app's client as from another phone: the answer, or the exception the server answered. */
	public static <T extends Domain> Object ask(DomainRequest<T> request) throws Exception {
		final Object[] answer = new Object[1];
		DaVinci.getExecutor().scheduleRequest(request, new RequestCallback<T>() {
			@Override public void received(DomainRequest<T> r, T response) { answer[0] = response; }
			@Override public boolean onServerException(ServerException e) { answer[0] = e; return false; }
			@Override public boolean onConnectorException(ConnectorException e) { answer[0] = e; return false; }
		});
		idle();
		return answer[0];
	}

	/** Stores auto-login as the login screen does after a login. */
	public static void storeAutologin(String name, String password) {
		DaVinci.enableAutologin(name, Native.encode(password));
	}

	/** A push message with these fields (e.g. "payload"), delivered as the phone does. */
	public static void deliverPush(Bundle extras) throws Exception {
		PushDelivery.deliver(app(), extras);
		idle();
	}

	/** The texts on the screen and its open dialogs that are on view. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), texts);
		// A dialog shown again (after its screen came back) is listed again
		for (Dialog d : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			if (d.isShowing()) {
				texts(d.getWindow().getDecorView(), texts);
			}
		}
		return texts;
	}

	private static void texts(View v, List<String> texts) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
