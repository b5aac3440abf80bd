/*
 * Sends API requests as AES-encrypted JSON over HTTP POST and turns the encrypted JSON replies
 * into domain objects. Each call borrows a Resource (HTTP client, cipher and a fresh random IV
 * sent in the payload-session header) from a pool. prepareRequest then fills the request with
 * session data and cache keys. The body is serialized with Jackson and encrypted, and the reply is
 * decrypted and mapped with a mapper that narrows Domain types through the application's
 * conversion table. Results that are CachedDomain pass through the cache, which may replace them
 * with the stored copy. A static bottleneck level can add delay and random failures to every
 * connector's requests.
 */
package se.galvolin.davinci.connector;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AbstractTypeResolver;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.cache.Cache;
import se.galvolin.davinci.setting.AbstractIntegerSetting;
import se.galvolin.davinci.util.EncryptionUtil;
import se.galvolin.davinci.util.Log;
import se.galvolin.davinci.util.Native;

public class APIConnector {

	/**
	 * Shared by all connectors; NONE turns off the simulated delay and failures in request().
	 */
	private static BottleNeckLevel bottleNeckLevel = BottleNeckLevel.NONE;

	public static BottleNeckLevel getBottleNeckLevel() {
		return bottleNeckLevel;
	}

	public static void setBottleNeckLevel(BottleNeckLevel level) {
		bottleNeckLevel = level;
	}

	/**
	 * Per-call crypto and HTTP state, reused through avaibleSessions. init() must run before each
	 * use so that every call gets new IV bytes.
	 */
	private class Resource {

		IvParameterSpec iv;
		HttpClient client = new DefaultHttpClient();
		SecureRandom random = new SecureRandom();
		/**
		 * IV bytes for this call; the same bytes are sent hex-encoded in the payload-session
		 * header.
		 */
		byte payloadCache[] = new byte[16];
		Cipher chiper;

		private Resource() {
			try {
				// AES/CBC/PKCS7Padding from the "BC" provider. If the cipher cannot be obtained,
				// the error is rethrown unchecked with its cause kept.
				chiper = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			} catch (Exception e) {
				throw (RuntimeException) new RuntimeException().initCause(e);
			}
		}

		void init() {
			random.nextBytes(payloadCache);
			iv = new IvParameterSpec(payloadCache);
		}

		/**
		 * Uses the same key and IV as the encryption of this call, so the reply is decrypted with
		 * the IV that was sent.
		 */
		void decryptMode() throws ConnectorException {
			try {
				chiper.init(Cipher.DECRYPT_MODE, secret, iv);
			} catch (GeneralSecurityException e) {
				throw (ConnectorException) new ConnectorException().initCause(e);
			}
		}

		void encyptMode() throws ConnectorException {
			try {
				chiper.init(Cipher.ENCRYPT_MODE, secret, iv);
			} catch (GeneralSecurityException e) {
				throw (ConnectorException) new ConnectorException().initCause(e);
			}
		}

		/**
		 * Puts this resource back in the pool. Both request methods call this only at the end of a
		 * successful call.
		 */
		void release() {
			synchronized (avaibleSessions) {
				avaibleSessions.add(this);
			}
		}
	}

	private static byte sharedKey[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private String url;
	private Session session;
	/**
	 * One key for both encrypting requests and decrypting replies.
	 */
	private SecretKeySpec secret = new SecretKeySpec(sharedKey, "AES");
	private ObjectMapper mapper = new ObjectMapper();
	private String userAgent;
	/**
	 * Pool of idle resources, guarded by synchronizing on the list itself.
	 */
	private LinkedList<Resource> avaibleSessions = new LinkedList<Resource>();
	private Cache cache;
	private Application application;

	public APIConnector(String url, final Application application, Session session, String userAgent, Cache cache) {
		this.url = url;
		this.session = session;
		this.userAgent = userAgent;
		this.cache = cache;
		this.application = application;
		// This module makes Jackson map any Domain type it meets to the class that
		// application.domainConversion returns for it, so replies are decoded into the
		// application's concrete classes. Non-Domain types return null and keep the default
		// handling.
		mapper.registerModule(new com.fasterxml.jackson.databind.Module() {

			@Override
			public Version version() {
				return new Version(0, 1, 0, "", "se.galvolin", "davinci");
			}

			@Override
			public String getModuleName() {
				return "davinci";
			}

			@Override
			public void setupModule(com.fasterxml.jackson.databind.Module.SetupContext context) {
				context.addAbstractTypeResolver(new AbstractTypeResolver() {

					@Override
					public JavaType findTypeMapping(DeserializationConfig config, JavaType type) {
						if (Domain.class.isAssignableFrom(type.getRawClass())) {
							Class<?> conversion = APIConnector.this.application
									.domainConversion(type.getRawClass());
							return type.forcedNarrowBy(conversion);
						} else {
							return null;
						}
					}

					@Override
					public JavaType resolveAbstractType(DeserializationConfig config, JavaType type) {
						if (Domain.class.isAssignableFrom(type.getRawClass())) {
							Class<?> conversion = APIConnector.this.application.domainConversion(type.getRawClass());
							return type.forcedNarrowBy(conversion);
						} else {
							return null;
						}
					}
				});
			}
		});
		// Unknown JSON fields are ignored, a single value is accepted where an array is expected,
		// and null fields are left out of request bodies.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	}

	/**
	 * Takes an idle resource or creates one, and always draws new IV bytes for it.
	 */
	private Resource obtainResource() {
		Resource resource;
		synchronized (avaibleSessions) {
			resource = avaibleSessions.poll();
		}
		if (resource == null) {
			resource = new Resource();
		}
		resource.init();
		return resource;
	}

	/**
	 * Stamps the request with the session's ids, platform, version, locale and premium flag. It
	 * adds a ticket from sign over the command, session key, current time and version, and the
	 * same time is sent as the timestamp. Every request, nested ones included, goes through this
	 * before request.init runs.
	 */
	private void prepareRequest(Request request) {
		request.setUserId(session.getUserId());
		request.setApplicationId(session.getApplication().getIdentifier());
		request.setPlatform(session.getPlatform().toString().toLowerCase());
		long currentTS = System.currentTimeMillis();
		request.setTicket(sign(request.getCommand(), session.getSessionKey(), currentTS, session.getVersion()));
		request.setTimestamp(currentTS);
		request.setVersion(session.getVersion());
		request.setLocale(session.getLang() + "_" + Locale.getDefault().getCountry());
		AbstractIntegerSetting setting = session.getUserProfileSetting();
		// -1 when the session has no profile setting; otherwise the setting's value for this user
		// id.
		request.setUserProfile(setting == null ? -1 : setting.get(Long.toString(session.getUserId())));
		request.setPremium(session.isPremium() ? "true" : "false");

		// For RUZZLE, every domain request except listExternalInvites is moved from /common/ to
		// /rumble/. For example "/common/getGames" becomes "/rumble/getGames".
		if (application == Application.RUZZLE && request instanceof DomainRequest
				&& request.getCommand().equals("listExternalInvites") == false) {
			DomainRequest<?> dr = (DomainRequest<?>) request;
			dr.setUri(dr.getUri().replace("/common/", "/rumble/"));
		}

		// Cacheable requests carry the stored copy's cache key and timestamp. A "CACHE_OK" reply
		// then makes doCache return the stored copy. Without a stored copy, neither value is set.
		if (request instanceof CacheableDomainRequest) {
			CacheableDomainRequest<?> d = (CacheableDomainRequest<?>) request;
			CachedDomain cachedDomain = getCache().getCacheEntry(d.getReturnModel(), d.getCacheId());
			if (cachedDomain != null) {
				d.setCacheKey(cachedDomain.getCacheKey());
				d.setCacheTimestamp(cachedDomain.getCacheTimestamp());
			}
		}

		request.init(this);
	}

	/**
	 * Encrypts and posts a JSON object the same way request() does, then reads and discards the
	 * reply body without decrypting it or checking the status.
	 */
	public void requestRaw(String uri, JSONObject data) throws ConnectorException {
		Resource resource = obtainResource();
		HttpPost post = new HttpPost(url + uri);
		post.addHeader("Content-Type", "application/json");
		post.addHeader("User-Agent", userAgent);
		post.addHeader("payload-session", EncryptionUtil.byteArrayToHexString(resource.payloadCache));
		try {
			resource.encyptMode();
			post.setEntity(new ByteArrayEntity(resource.chiper.doFinal(data.toString().getBytes("UTF-8"))));
		} catch (Exception e) {
			throw (ConnectorException) new ConnectorException().initCause(e);
		}
		try {
			EntityUtils.consume(resource.client.execute(post).getEntity());
		} catch (IOException e) {
			throw (ConnectorException) new ConnectorException().initCause(e);
		}

		resource.release();
	}

	/**
	 * Returns the decoded, initialized and possibly cached result. I/O and crypto failures become
	 * a ConnectorException. A non-200 reply becomes either a ConnectorException or the decrypted
	 * ServerException the server sent.
	 */
	public <T extends Domain> T request(DomainRequest<T> request) throws ConnectorException, ServerException {

		Resource resource = obtainResource();
		// Preparation comes before serialization so that the ticket, ids and cache keys are in the
		// body.
		prepareRequest(request);
		if (request.getRequests() != null) {
			for (Request r : request.getRequests()) {
				prepareRequest(r);
			}
		}
		HttpPost post = new HttpPost(url + request.getUri());
		post.addHeader("Content-Type", "application/json");
		post.addHeader("User-Agent", userAgent);
		post.addHeader("payload-session", EncryptionUtil.byteArrayToHexString(resource.payloadCache));
		try {
			resource.encyptMode();

			// Serialized before encryption; getters marked @JsonIgnore, such as getUri, stay out
			// of the body.
			byte[] bytes = mapper.writeValueAsBytes(request);
			post.setEntity(new ByteArrayEntity(resource.chiper.doFinal(bytes)));
			if (Log.isLogging()) {
				Log.logD("Request(" + request.getUri() + "): " + new String(bytes, "UTF-8"));
			}
		} catch (Exception e) {
			throw (ConnectorException) new ConnectorException(request).initCause(e);
		}

		T obj;
		boolean completed = false;
		try {

			HttpResponse response = resource.client.execute(post);

			// Example: with a minimum of 200 and a maximum of 700, the delay is 200 plus a random
			// value from 0 to 499 msec. The simulated failure is thrown as an IOException, so it
			// follows the same path as a real network error.
			if (bottleNeckLevel != BottleNeckLevel.NONE) {
				try {
					long latency = bottleNeckLevel.getExtraLatencyMin()
							+ resource.random.nextInt(bottleNeckLevel.getExtraLatencyMax()
									- bottleNeckLevel.getExtraLatencyMin());
					Thread.sleep(latency); // Simulates a slower connection meaning delayed responses
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				if (Math.random() < bottleNeckLevel.getFailRate()) {
					throw new IOException("BottleNeck disconnect");
				}
			}

			// The cipher switches to decryption only after the response arrives, still using this
			// call's IV.
			resource.decryptMode();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

				// A 404 is reported without reading the body. Other error codes need a body that
				// is not an HTML page, which is then decrypted and read as a ServerException.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					throw new ConnectorException(request, "404 NOT FOUND");
				}

				else {
					HttpEntity entity = response.getEntity();
					if (entity == null) {
						throw new ConnectorException(request, "404, HttpEntity is null");
					}
					byte encyptedContent[] = EntityUtils.toByteArray(entity);
					if (new String(encyptedContent, "UTF-8").trim().startsWith("<html>")) {
						throw new ConnectorException(request, "404, HTML data returned");
					}
					ServerException exception = mapper.readValue(resource.chiper.doFinal(encyptedContent),
							ServerException.class);
					exception.setRequest(request);
					exception.printStackTrace();
					throw exception;
				}

			}

			// The body is decrypted while it streams. With logging on, it is first read into a
			// string so it can be logged, and then parsed from that string.
			InputStream reciver = new CipherInputStream(response.getEntity().getContent(), resource.chiper);

			if (Log.isLogging()) {
				String stringResponse = IOUtils.toString(reciver);
				Log.logD("Response(" + request.getUri() + "): " + stringResponse);
				obj = mapper.readValue(stringResponse, request.getReturnModel());
			}

			else {
				obj = mapper.readValue(reciver, request.getReturnModel());
			}
			completed = true;
		} catch (IOException e) {
			throw (ConnectorException) new ConnectorException(request).initCause(e);
		} catch (GeneralSecurityException e) {
			throw (ConnectorException) new ConnectorException(request).initCause(e);
		} finally {
			// On any failure the client's connection manager is shut down, and the resource is not
			// put back in the pool.
			if (!completed) {
				resource.client.getConnectionManager().shutdown();
			}
		}

		// A null result, such as a JSON null reply, is replaced by the request's fallback. It is
		// an error when no fallback is set.
		if (obj == null) {
			NullFallback<T> fallback = request.getNullFallback();
			if (fallback == null) {
				throw new NullPointerException("Server returned null and the request " + request.getClass().getName()
						+ " has no set null fallback.");
			}
			obj = fallback.nullFallback(request);
		}

		// init runs on the decoded object before caching, so what doCache writes is already
		// initialized. A stored copy returned for "CACHE_OK" does not pass through this init.
		obj.init(request, this);

		resource.release();

		// The request's return model is the cache type, so the object is filed under that class's
		// folder.
		if (obj instanceof CachedDomain) {
			obj = (T) cache.doCache((Class<CachedDomain>) request.getReturnModel(), (CachedDomain) obj);
		}

		return obj;
	}

	public Session getSession() {
		return session;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * The ticket comes from native code given the command, timestamp, key and version.
	 */
	private String sign(String command, String key, long timestamp, String version) {
		String res = Native.sign(command, Long.toString(timestamp), key, version);
		if (Log.isLogging()) {
			Log.logD("command=" + command + ", timestamp=" + timestamp + ", res=" + res);
		}
		return res;
	}

	public String getURL() {
		return url;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * Creates the application's concrete class for a domain type through its no-argument
	 * constructor. Any failure is rethrown unchecked.
	 */
	public <T extends Domain> T newInstance(Class<T> conversion) {
		Class<?> c = application.domainConversion(conversion);
		try {
			return (T) c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
