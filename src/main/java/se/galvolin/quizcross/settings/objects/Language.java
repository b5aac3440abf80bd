package se.galvolin.quizcross.settings.objects;

import java.util.Arrays;
import java.util.List;

import se.galvolin.quizcross.R;

/**
 * Gives access and mapping to language and country combinations which are in the app.
 */
public enum Language {
	
	/** English from the US */
	ENGLISH(R.string.language_english, "en", "US"),
	/** Spanish from spain. */
	SPANISH(R.string.language_spanish, "es", "ES"),
	/** French from France. */
	FRENCH(R.string.language_french, "fr", "FR"),
	/** German from Germany. */
	GERMAN(R.string.language_german, "de", "DE"),
	/** Italian from Italy */
	ITALIAN(R.string.language_italian, "it", "IT"),
	/** Dutch from the Netherlands */
	DUTCH(R.string.language_dutch, "nl", "NL"),
	/** Swedish from Sweden */
	SWEDISH(R.string.language_swedish, "sv", "SE"),
	/** Norwegian from Norway */
	NORWEGIAN(R.string.language_norwegian, "nb", "NO"),
	/** Danish from Denmark */
	DANISH(R.string.language_danish, "da", "DK");
	
	private static List<Language> languages = Arrays.asList(Language.values());
	
	private int resCode;
	private String langCode, countryCode;
	
	private Language(int resCode, String langCode, String countryCode) {
		this.resCode = resCode;
		this.langCode = langCode;
		this.countryCode = countryCode;
	}
	
	/**
	 * Gives the language code for the languages
	 */
	public String getLangCode() {
		return langCode;
	}
	
	/**
	 * Gives the resource code for the string representation in the user's current locale.
	 **/
	public int getResCode() {
		return resCode;
	}
	
	/**
	 * Gives the country code for the language.
	 */
	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * Get a list of all the available values.
	 */
	public static List<Language> valuesAsList() {
		return languages;
	}
	
	/**
	 * Returns the language from the given language code.
	 */
	public static Language valueOfLangCode(String langCode) {
		Language language;
		for (Language candidate : Language.valuesAsList()) {
			language = candidate;
			
			if (language.langCode.equals(langCode)) {
				return language;
			}
		}
		return null;
	}
	
}
