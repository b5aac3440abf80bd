/*
 * Process-wide singleton that owns the current AdSession and rebuilds it from JSON configs;
 * initAdHandler must run once before getInstance. initConfig parses the JSON, picks an AdSession
 * subclass from the mediation system name, destroys any old session, constructs the new one by
 * reflection, saves the JSON and class name to shared preferences, and notifies listeners. A
 * config given without an activity while none is resumed is held until onResume. Activity
 * lifecycle calls are forwarded to each network of the session, and an activity counter decides
 * when networks get application start and stop. Once disabled, new configs are ignored.
 */
package se.galvolin.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import se.galvolin.ad.adconfigdefault.AdConfigDefault;
import se.galvolin.ad.adconfigdefault.AdConfigPair;
import se.galvolin.ad.exception.SessionNotOpen;
import se.galvolin.ad.util.AdUtil;
import se.galvolin.ad.util.ExternalCodeAssets;
import se.galvolin.ad.util.JsonParser;

public final class AdHandler {

	/**
	 * Name of the shared preferences file that holds the last loaded config JSON and session class
	 * name.
	 */
	public static final String AD_CONFIG = "ad_config_2";
	public static final String AD_CONFIG_DATA = "ad_config_data";
	public static final String AD_CONFIG_MANAGER_TYPE = "ad_config_manager_type";

	private JsonParser parser;
	private String version;
	private Context applicationContext;

	/**
	 * When true, initConfig and initDefaultConfig do nothing. It is set from
	 * AdUtil.isWebViewCacheCorrupt at construction, or by disable().
	 */
	private boolean disabled;

	private ExternalCodeAssets externalCodeAssets;

	private AdSession session;
	private static AdHandler instance;

	/**
	 * CopyOnWriteArrayList iterates over a snapshot, so listeners can add or remove themselves
	 * during a notification loop.
	 */
	private List<AdHandlerListener> listeners = new CopyOnWriteArrayList<AdHandlerListener>();

	private AdConfigDefault adConfigDefault;

	/**
	 * Incremented in onCreate and decremented in onDestroy. Reaching 1 triggers onApplicationStart
	 * and reaching 0 triggers onApplicationStop.
	 */
	private int activityCount = 0;

	/**
	 * JSON of the loaded session. An identical string passed to initConfig skips the rebuild.
	 */
	private String jsonConfig;

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while an activity is in the
	 * foreground.
	 */
	private Activity currentActivity;

	/**
	 * Config queued by initConfig(String) while no activity is resumed. The next onResume consumes
	 * it.
	 */
	private String updateConfigJson;

	private AdHandler(Context applicationContext, String version,
			JsonParser parser, AdConfigDefault adConfigDefault,
			ExternalCodeAssets externalCodeAssets) {
		this.applicationContext = applicationContext;
		this.parser = parser;
		this.adConfigDefault = adConfigDefault;
		this.externalCodeAssets = externalCodeAssets;
		this.version = version;
		this.disabled = AdUtil.isWebViewCacheCorrupt(applicationContext);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public ExternalCodeAssets getExternalCodeAssets() {
		return externalCodeAssets;
	}

	public JsonParser getParser() {
		return parser;
	}

	public String getVersion() {
		return version;
	}

	public AdConfigDefault getAdConfigDefault() {
		return adConfigDefault;
	}

	/**
	 * The name is mapped straight to a class, so "X" loads se.galvolin.ad.networks.XNetwork.
	 * Throws ClassNotFoundException if that class is absent, or IllegalStateException if it is not
	 * a NetworkInstance.
	 */
	public Class<? extends NetworkInstance> loadNetworkClass(String networkName)
			throws ClassNotFoundException, IllegalStateException {
		String className = "se.galvolin.ad.networks." + networkName
				+ "Network";
		Class<?> clazz = Class.forName(className);
		if (!NetworkInstance.class.isAssignableFrom(clazz)) {
			throw new IllegalStateException("Found network class " + className
					+ " is not assignable to "
					+ NetworkInstance.class.getName());
		}

		@SuppressWarnings("unchecked")
		Class<? extends NetworkInstance> asubClazz = (Class<? extends NetworkInstance>) clazz
				.asSubclass(NetworkInstance.class);

		return asubClazz;
	}

	/**
	 * With a session present, disabled is set inside the destroy callback, after the networks are
	 * destroyed. AdSession.destroy runs that callback immediately, but only if the session is not
	 * already destroying.
	 */
	public void disable() {
		if (session != null) {
			session.destroy(new Runnable() {

				@Override
				public void run() {
					AdHandler.this.session = null;
					AdHandler.this.disabled = true;
				}
			});
		} else {
			this.disabled = true;
		}
	}

	/**
	 * Throws SessionNotOpen until an initConfig call has constructed a session, and again after
	 * disable() clears it.
	 */
	public AdSession getAdSession() throws SessionNotOpen {
		if (session == null) {
			throw new SessionNotOpen();
		}
		return session;
	}

	public interface ConfigChooserCallback {
		public boolean onChoose(String name, String data);
	}

	/**
	 * Builds the spinner entries in order: an optional Default, then Custom with empty text, then
	 * the entries from AdConfigDefault. Both OK and cancel pass the selected entry's name and the
	 * trimmed text to the callback, so a cancel is reported the same way as a confirm.
	 */
	@SuppressWarnings("unchecked")
	public void showConfigChooser(Activity activity, String defaultConfig,
			final ConfigChooserCallback callback) {

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText input = new EditText(activity);
		input.setLines(1);
		input.setMaxLines(1);
		input.setEnabled(false);

		final Spinner spinner = new Spinner(activity);

		List<AdConfigPair> configs = new ArrayList<AdConfigPair>();
		if (defaultConfig != null) {
			configs.add(new AdConfigPair("Default", defaultConfig));
		}
		configs.add(new AdConfigPair("Custom", ""));
		configs.addAll(adConfigDefault.getAvaibleAdConfigs());

		final ArrayAdapter<AdConfigPair> spinnerAdapter = new ArrayAdapter<AdConfigPair>(
				activity, android.R.layout.simple_spinner_item, configs);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent,
					View view, int pos, long id) {

				AdConfigPair item = (AdConfigPair) spinnerAdapter.getItem(pos);
				input.setText(item.getConfigId());
				// Only the Custom entry lets the user type a config. Other entries show their
				// stored id read-only.
				if (item.getName().equals("Custom")) {
					input.setEnabled(true);
				} else {
					input.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> arg0) {
				input.setText("");
			}
		});

		layout.addView(spinner);
		layout.addView(input);
		AlertDialog alertdlg = new AlertDialog.Builder(activity)
				.setTitle("Choose AdConf")
				.setView(layout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String data = input.getText().toString().trim();
								if (callback != null) {
									if (!callback
											.onChoose(
													((AdConfigPair) spinnerAdapter
															.getItem(spinner
																	.getSelectedItemPosition()))
															.getName(), data)) {
										return;
									}
								}
							}
						})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						String data = input.getText().toString().trim();
						if (callback != null) {
							if (!callback
									.onChoose(
											((AdConfigPair) spinnerAdapter
													.getItem(spinner
															.getSelectedItemPosition()))
													.getName(), data)) {
								return;
							}
						}
					}
				}).create();
		alertdlg.show();
	}

	/**
	 * Both callbacks default to no-ops. onLoadNewSession fires only when a session is actually
	 * rebuilt, while onInitSessionDone also fires when initConfig receives the JSON that is
	 * already loaded.
	 */
	public static class AdHandlerListener {
		public void onLoadNewSession(AdSession session) {
		}

		public void onInitSessionDone(AdSession session) {
		}
	}

	public void addListener(AdHandlerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AdHandlerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * This method will remove any old AdSession and information and replace
	 * with the new one. It also stores the config and the AdSession type.
	 * 
	 * @param configJson
	 */
	@SuppressWarnings("unchecked")
	public void initConfig(final Activity activity,
			final String configJson) {
		if (!disabled) {
			// Same JSON as the loaded session: listeners get onInitSessionDone with the existing
			// session, and nothing is reparsed or rebuilt.
			if (jsonConfig != null && jsonConfig.equals(configJson)) {
				for (AdHandlerListener listener : listeners) {
					listener.onInitSessionDone(session);
				}
				return;
			}

			final AdConfig config;
			try {
				// Any parse failure, including runtime errors, is logged and the current session
				// stays in place.
				config = parser.parseJson(configJson, AdConfig.class);
			} catch (Throwable e) {
				AdUtil.logE("AdHandler", "Could not parse the config " + configJson, e);
				return;
			}

			Class<? extends AdSession> sessionType_;
			try {
				sessionType_ = (Class<? extends AdSession>) Class
						.forName("se.galvolin.ad.AdSessionFor"
								+ config.getMediationSystem().toLowerCase(
										Locale.ENGLISH));
			} catch (ClassNotFoundException e) {
				AdUtil.logE(
						"AdHandler",
						"Could not find the AdSession type for mediationSystem "
								+ config.getMediationSystem(), e);
				return;
			}

			final Class<? extends AdSession> sessionType = sessionType_;

			// Runs after the old session's networks are destroyed, or at once when no session
			// exists.
			Runnable run = new Runnable() {

				@Override
				public void run() {
					jsonConfig = configJson;

					try {
						// The subclass must expose a public constructor taking (Activity,
						// AdHandler, AdConfig). Any reflection or constructor failure is rethrown
						// unchecked.
						Constructor<? extends AdSession> constructor = sessionType
								.getConstructor(Activity.class, AdHandler.class,
										AdConfig.class);
						session = constructor.newInstance(activity,
								AdHandler.this, config);
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}

					AdUtil.logD(
							"AdHandler",
							"Loaded new AdSession with type "
									+ sessionType + " and config " + jsonConfig);

					// commit writes synchronously, so the config is stored before listeners run.
					// initDefaultConfig reads AD_CONFIG_DATA back on a later start.
					getPref().edit().putString(AD_CONFIG_DATA, jsonConfig)
							.putString(AD_CONFIG_MANAGER_TYPE, sessionType.getName())
							.commit();

					// Each listener receives both callbacks, in this order, before the next
					// listener is notified.
					for (AdHandlerListener listener : listeners) {
						listener.onLoadNewSession(session);
						listener.onInitSessionDone(session);
					}
				}
			};

			if (session != null) {
				session.destroy(run);
			} else {
				run.run();
			}
		}
	}

	private SharedPreferences getPref() {
		// Mode 0 is Context.MODE_PRIVATE.
		return applicationContext.getSharedPreferences(AD_CONFIG, 0);
	}

	/**
	 * Applies the config to the resumed activity, or queues it when none is resumed. A later
	 * queued call overwrites an earlier one.
	 */
	public void initConfig(String json) {
		if (!disabled) {
			if (currentActivity == null) {
				updateConfigJson = json;
			} else {
				initConfig(currentActivity, json);
			}
		}
	}

	/**
	 * Try to init the latest saved config.
	 * 
	 * 
	 * @return True if saved config was found, otherwise false.
	 */
	public boolean initDefaultConfig(final Activity activity) {
		// Loads only when no session exists yet. It returns true once saved data is found,
		// whatever initConfig then does with that data.
		if (!disabled) {
			if (session == null) {
				String data = getPref().getString(AD_CONFIG_DATA, null);
				if (data != null) {
					initConfig(activity, data);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The counter changes even without a session. Example: the first activity moves it from 0 to
	 * 1, so networks get onApplicationStart and then onCreate, while a second activity triggers
	 * only onCreate.
	 */
	public void onCreate(final Activity activity) {
		activityCount++;

		if (session != null) {
			if (activityCount == 1) {
				for (NetworkInstance network : session.getNetworks()) {
					network.onApplicationStart(activity);
				}
			}
			for (NetworkInstance network : session.getNetworks()) {
				network.onCreate(activity);
			}
		}
	}

	public void onResume(final Activity activity) {
		currentActivity = activity;

		// The queued config is applied before resume is forwarded, so the new session's networks
		// also receive this onResume.
		if (updateConfigJson != null) {
			initConfig(activity, updateConfigJson);
			updateConfigJson = null;
		}

		if (session != null) {
			for (NetworkInstance network : session.getNetworks()) {
				network.onResume(activity);
			}
		}
	}

	public void onStart(final Activity activity) {
		if (session != null) {
			for (NetworkInstance network : session.getNetworks()) {
				network.onStart(activity);
			}
		}
	}

	public void onStop(final Activity activity) {
		if (session != null) {
			for (NetworkInstance network : session.getNetworks()) {
				network.onStop(activity);
			}
		}
	}

	public void onPause(final Activity activity) {
		// Cleared first so that configs arriving while paused are queued instead of applied to a
		// background activity.
		this.currentActivity = null;

		if (session != null) {
			for (NetworkInstance network : session.getNetworks()) {
				network.onPause(activity);
			}
		}
	}

	public void onDestroy(final Activity activity) {
		activityCount--;

		if (session != null) {
			// When the count drops to 0, networks get onApplicationStop before onDestroy.
			if (activityCount == 0) {
				for (NetworkInstance network : session.getNetworks()) {
					network.onApplicationStop(activity);
				}
			}

			for (NetworkInstance network : session.getNetworks()) {
				network.onDestroy(activity);
			}
		}
	}

	/**
	 * @param activity
	 * @return True if an ad has consumed the event, otherwise false.
	 */
	public boolean onBackPressed(final Activity activity) {
		boolean result = false;
		/* Consume the onBackPressed. */
		if (session != null) {
			for (NetworkInstance network : session.getNetworks()) {
				// The |= operator does not short-circuit, so every network sees the back press
				// even after one has consumed it.
				result |= network.onBackPressed(activity);
			}
		}
		return result;
	}

	public static AdHandler initAdHandler(Context applicationContext,
			String version, JsonParser parser,
			AdConfigDefault adConfigDefault,
			ExternalCodeAssets externalCodeAssets)
			throws IllegalStateException {
		// A second call throws, which keeps one instance for the process.
		if (instance != null) {
			throw new IllegalStateException("AdHandler is already initiated.");
		}
		// Debug logging follows the app's debuggable flag.
		AdUtil.debugging = ((applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		instance = new AdHandler(applicationContext, version, parser,
				adConfigDefault, externalCodeAssets);
		return instance;
	}

	public static AdHandler getInstance() throws IllegalStateException {
		if (instance == null) {
			throw new IllegalStateException(
					"AdHandler not initiated, please call AdHandler.initAdHandler() first.");
		}
		return instance;
	}

}
