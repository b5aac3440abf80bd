package se.galvolin.davinci.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import se.galvolin.davinci.util.Identifiable;

/**
 * A domain kept by the Cache under its universal id. Status "OK" or "" is fresh data,
 * "CACHE_OK" says the copy matching cacheKey and cacheTimestamp is still current.
 */
public abstract class CachedDomain extends Domain implements Identifiable {

	private String status;
	private String cacheKey;
	private String cacheTimestamp;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getCacheKey() { return cacheKey; }
	public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }
	public String getCacheTimestamp() { return cacheTimestamp; }
	public void setCacheTimestamp(String cacheTimestamp) { this.cacheTimestamp = cacheTimestamp; }

	@Override
	@JsonIgnore
	public abstract Object getUniversalId();
}
