package se.galvolin.davinci.setting;

/**
 * A persisted value with a default. The sub-key variants keep a separate value per sub-key, such
 * as a user id.
 */
public abstract class Setting<T> {

	protected String key;
	protected T def;

	public Setting(String key, T def) {
		this.key = key;
		this.def = def;
	}

	public abstract T get();

	public abstract T get(String subKey);

	public abstract void set(T value);

	public abstract void set(String subKey, T value);
}
