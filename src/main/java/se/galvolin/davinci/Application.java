/*
 * Enumerates the supported applications, each with a numeric id, a display name and a map from
 * base domain classes to its own subclasses. The constructor fills that map from Conversion pairs
 * built by c. domainConversion then looks classes up in it, so callers get the right subclass to
 * instantiate for the current application.
 */
package se.galvolin.davinci;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.Settings;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizPlayerStats;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.domains.quizcross.QuizSettings;
import se.galvolin.davinci.connector.domains.ruzzle.RuzzleGame;
import se.galvolin.davinci.connector.domains.ruzzle.RuzzlePlayerStats;
import se.galvolin.davinci.connector.domains.ruzzle.RuzzleRound;
import se.galvolin.davinci.connector.domains.ruzzle.RuzzleSettings;

public enum Application {

	RUZZLE(1, "Ruzzle",
			c(Settings.class, RuzzleSettings.class),
			c(Round.class, RuzzleRound.class),
			c(PlayerStats.class, RuzzlePlayerStats.class),
			c(Game.class, RuzzleGame.class)
	),
	QUIZCROSS(4, "QuizCross",
			c(Round.class, QuizRound.class),
			c(Settings.class, QuizSettings.class),
			c(Game.class, QuizGame.class),
			c(PlayerStats.class, QuizPlayerStats.class)
	);

	private Map<Class<?>, Class<?>> conversions = new HashMap<Class<?>, Class<?>>();
	private int identifier;
	private String formatedName;
	
	Application(int identifier, String formatedName, Conversion<?>... conversions) {
		this.identifier = identifier;
		this.formatedName = formatedName;
		// Entries go into a HashMap, so the order of the c(...) arguments does not matter; a
		// repeated from class would keep only its last mapping.
		for(Conversion<?> c : conversions)
			this.conversions.put(c.from, c.to);
	}

	public String getFormatedName()
	{
		return formatedName;
	}

	public int getIdentifier() {
		return identifier;
	}

	/**
	 * The unchecked cast holds because c only accepts a to class that extends from. Unmapped
	 * classes fall through unchanged: RUZZLE maps Game.class to RuzzleGame.class but returns
	 * User.class for User.class.
	 */
	@SuppressWarnings("unchecked")
	public <T> Class<? extends T> domainConversion(Class<T> domainClass)
	{
		Class<? extends T> clazz = (Class<? extends T>) conversions.get(domainClass);
		if(clazz == null)
			clazz = domainClass;
		return clazz;
	}

	/**
	 * Static helper usable inside the constant declarations; its generic bound ties each target
	 * class to its base domain class.
	 */
	private static <T extends Domain> Conversion<T> c(Class<T> from, Class<? extends T> to)
	{
		return new Conversion<T>(from, to);
	}

	public static class Conversion<T extends Domain>
	{
		private Class<T> from;
		private Class<? extends T> to;

		private Conversion(Class<T> from, Class<? extends T> to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Linear search over the constants: 1 gives RUZZLE, 4 gives QUIZCROSS, and any other id gives
	 * null.
	 */
	public static Application getById(int id)
	{
		for(Application a : values())
			if(a.getIdentifier() == id)
				return a;
		return null;
	}

}
