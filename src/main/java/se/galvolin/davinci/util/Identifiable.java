package se.galvolin.davinci.util;

/**
 * An object with a stable identity: the cache key of cached domains and the key of persistent
 * tokens.
 */
public interface Identifiable {
	Object getUniversalId();
}
