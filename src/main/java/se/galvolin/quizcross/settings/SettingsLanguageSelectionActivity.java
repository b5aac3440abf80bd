/*
 * Lists the languages from Language.valuesAsList(), marks the one saved in SharedSettings, and
 * handles a tap by saving the choice. The tap stores the language, sets its code on the DaVinci
 * session, sets the MagQuiz reboot flag and closes the screen.
 */
package se.galvolin.quizcross.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import se.galvolin.davinci.DaVinci;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.settings.objects.Language;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

public class SettingsLanguageSelectionActivity extends BaseFragmentActivity {

	private ListView listview;
	private TiledListAdapter<Language> languageAdapter;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		this.setContentView(R.layout.activity_settings_language);

		// The adapter is an anonymous subclass, so each row binding can read the activity's
		// typeface and the saved language.
		languageAdapter = new TiledListAdapter<Language>(false, Language.valuesAsList(), this, R.layout.list_item_language) {

			@Override
			public void populateView(View v, View clickView, int position, final Language item) {
				TextView tv = (TextView) v.findViewById(R.id.language_item_text);
				final ImageView checkBox = (ImageView) v.findViewById(R.id.checkBoxImageView);
				
				tv.setTypeface(activity.getTypeFace());
				tv.setText(item.getResCode());
				
				// The saved language is read on each row binding, and rows are compared by
				// language code rather than by object.
				Language lang = SharedSettings.getLanguage(activity);
				
				if (lang.getLangCode().equals(item.getLangCode())){
					checkBox.setVisibility(View.VISIBLE);
				}
				else {
					// Both branches set the visibility so each row's mark matches the saved
					// language. INVISIBLE keeps the mark's space, so row text stays aligned.
					checkBox.setVisibility(View.INVISIBLE);
				}
					
				// The listener goes on clickView, not on v, so only that view reacts to taps.
				clickView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The order is: save the choice, update the session, set the reboot flag,
						// then finish. The method name setLangauge is spelled as declared.
						SharedSettings.setLangauge(SettingsLanguageSelectionActivity.this.getApplicationContext(), item);
						
						DaVinci.getConnector().getSession().setLang(item.getLangCode());
						Toolkit.Logd("SettingsLanguageSelectionActivity", "lang code: " + item.getLangCode());
						
						MagQuiz.setReboot(true);
						SettingsLanguageSelectionActivity.this.finish();
					}
				});
			}
		};

		
		this.listview = (ListView) this.findViewById(R.id.listview);
		// The background fix is applied to the list before the adapter is attached.
		fixBackgroundRepeat(this.listview);
		this.listview.setAdapter(this.languageAdapter);

		// The action bar setup matches SettingsActivity: the default title is hidden and replaced
		// by an inflated TextView in the custom font.
		final ActionBar ab = this.getSupportActionBar();

		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		final TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.select_language));
		customView.setTypeface(this.getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		FlurryAgent.logEvent("View/Language");

	}
}
