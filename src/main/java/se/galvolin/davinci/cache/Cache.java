package se.galvolin.davinci.cache;

import java.util.Collection;

import se.galvolin.davinci.connector.CachedDomain;

/**
 * Cached domains keyed by their generic domain class and universal id.
 */
public interface Cache {
	/** Stores on status "OK" or "", gives the stored copy on "CACHE_OK", else the object as is. */
	<T extends CachedDomain> T doCache(Class<T> domain, T object);

	/** Null when absent. */
	<T extends CachedDomain> T getCacheEntry(Class<T> domain, Object uid);

	/** Drops every entry of the class whose id is not in keepEntries. */
	void clearCacheEntries(Class<?> domain, Collection<Object> keepEntries);

	void clear();
}
