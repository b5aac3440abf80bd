package se.galvolin.davinci.cache;

/**
 * A cached domain that stores a stand-in object instead of itself.
 */
public interface CustomCacheSerialization {
	/** Rebuilds a new instance from the stored object. */
	void initWithCachedObject(Cache cache, Object object);

	Object cacheObject(Cache cache);
}
