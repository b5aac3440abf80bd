package se.galvolin.davinci.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A request whose answer is cached. APIConnector sends the cached copy's cacheKey and
 * cacheTimestamp, so the server can answer "CACHE_OK".
 */
public abstract class CacheableDomainRequest<T extends CachedDomain> extends DomainRequest<T> {

	private String cacheKey;
	private String cacheTimestamp;

	public String getCacheKey() { return cacheKey; }
	public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }
	public String getCacheTimestamp() { return cacheTimestamp; }
	public void setCacheTimestamp(String cacheTimestamp) { this.cacheTimestamp = cacheTimestamp; }

	public CacheableDomainRequest(Class<T> returnModel, String uri) {
		super(returnModel, uri);
	}

	/**
	 * The universal id of the cached answer.
	 */
	@JsonIgnore
	public abstract Object getCacheId();
}
