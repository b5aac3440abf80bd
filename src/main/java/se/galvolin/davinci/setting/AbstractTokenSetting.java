package se.galvolin.davinci.setting;

import se.galvolin.davinci.util.Identifiable;

/**
 * A persistent set of marks, each named by an identifiable (its class and universal id) and a
 * token.
 */
public abstract class AbstractTokenSetting {

	protected String key;

	public AbstractTokenSetting(String key) {
		this.key = key;
	}

	/** Removes the mark and tells whether it was there. */
	public abstract boolean pullToken(Identifiable identifiable, String token);

	public abstract void putToken(Identifiable identifiable, String token);

	/** Tells whether the mark is there, leaving it in place. */
	public abstract boolean hasToken(Identifiable identifiable, String token);
}
