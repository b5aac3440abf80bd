/*
 * Caches domain objects in two layers: a per-type in-memory map in front of one file per object,
 * stored as a folder per class name with the object's id string as the file name. Writes go
 * through doCache, which stores only objects whose status is "OK" or empty, and answers "CACHE_OK"
 * by reading back the stored copy. Reads go through getCacheEntry, which tries memory first, then
 * reads the file with Kryo and keeps the result in memory. Types implementing
 * CustomCacheSerialization store a substitute object of their own instead of themselves. doCache,
 * getCacheEntry and clear are synchronized on the instance, while clearCacheEntries holds that
 * lock only for its in-memory part.
 */
package se.galvolin.davinci.cache;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.CachedDomain;
import se.galvolin.davinci.util.Log;

public class FileCache implements Cache {
	
	
	/**
	 * Only the private read and write methods use this, and they are called only from the
	 * synchronized doCache and getCacheEntry, so one thread at a time uses it.
	 */
	private Kryo kryo = new Kryo();
	/**
	 * Root of the cache: clear() deletes it entirely, and getDomainDir recreates the per-type
	 * folders on demand.
	 */
	private File dir;
	
	// Model namn -> Model ID -> Modell
	private Map<String, Map<Object, CachedDomain>> memCache = new HashMap<String, Map<Object,CachedDomain>>();
	private Application application;
	
	public FileCache(Application application, File dir) {
		this.dir = dir;
		this.application = application;
		// CompatibleFieldSerializer writes field names along with the data, so files stay readable
		// after a class gains or loses fields.
		kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
	}
	

	/**
	 * The id's toString is the file name, and a null id is stored under "null". Two ids with the
	 * same string form share one file, and clearCacheEntries compares names the same way.
	 */
	private File getFile(Class<?> domain, Object id) throws SecurityException {
		return new File(getDomainDir(domain), id == null ? "null" : id.toString());
	}
	
	/**
	 * Creates the class-named folder on first use, so callers can list it or write into it without
	 * checking first.
	 */
	private File getDomainDir(Class<?> domain) {
		File out = new File(dir, domain.getName());
		if(!out.exists()) {
			out.mkdirs();
		}
		return out;
	}
	
	/**
	 * Returns the memory copy if there is one. Otherwise it loads the file, keeps the result in
	 * memory and returns it. A missing file or any failure while reading yields null, and misses
	 * are not remembered, so each later call for that id checks the disk again.
	 */
	private <T extends CachedDomain> T readObject(Class<T> domain, Object id) {
		Log.logD("Reading the cache for object " + id + " with type " + domain.getName());
		Map<Object, CachedDomain> map = memCache.get(domain.getName());
		// The per-type map is created lazily, so the put further down always has a target.
		if(map == null) {
			map = new HashMap<Object, CachedDomain>();
			memCache.put(domain.getName(), map);
		}
		T obj = (T) map.get(id);
		if(obj != null) {
			Log.logD("The memcache did have the object, returning it.");
		}
		else {
			// start stays 0 when logging is off, and it is read only inside the matching logging
			// branch.
			long start = 0;
			if(Log.isLogging()) {
				start = System.currentTimeMillis();
			}
			try {
				File file = getFile(domain, id);
				Log.logD("The memcache did not have the object, reading it from a file instead. Will target file path " + file.getAbsolutePath());
				if(!file.exists()) {
					Log.logD("The file did not exist. Returning null");
					return null;
				}
				else {
					Log.logD("The file's size is: " + file.length() / 1000D + "kb");
					Input input = new Input(new FileInputStream(file));
					
					// For custom types, a fresh instance is made with the no-argument constructor
					// and filled from the object that cacheObject produced. That object was
					// written together with its class, so no target type is needed here.
					if(CustomCacheSerialization.class.isAssignableFrom(domain)) {
						obj = domain.newInstance();
						Object cachedObject = kryo.readClassAndObject(input);
						input.close();
						((CustomCacheSerialization)obj).initWithCachedObject(this, cachedObject);
					}
					else {
						// Other types are read as the class that application.domainConversion
						// returns for the requested type, because the file was written without a
						// class name.
						obj = (T) kryo.readObject(input, application.domainConversion(domain));
						input.close();
					}
					if(Log.isLogging()) {
						long end = System.currentTimeMillis();
						long diff = end - start;
						// Example: a 250 kb file read in 500 msec logs 250 / 0.5 = 500 kb/s.
						Log.logD("The file was successfully read. It took " + diff + " msec. (" + file.length() / 1000D / (diff / 1000D) + " kb/s)");
					}
					map.put(id, obj);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				Log.logW("An exeption occurred when reading the object " + id + " of type " + domain.getName() + ". Returning null", e);
				return null;
			}
		}
		return obj;
	}
	
	/**
	 * The memory copy is updated before the disk is touched, so later reads return the new object
	 * even if the file write fails. File errors are only logged.
	 */
	private <T extends CachedDomain> void writeObject(Class<T> domain, T object) {
		Log.logD("Writing the object " + object.getUniversalId() +" with type " + domain.getName() + " to the cache");
		Map<Object, CachedDomain> map = memCache.get(domain.getName());
		if(map == null) {
			map = new HashMap<Object, CachedDomain>();
			memCache.put(domain.getName(), map);
		}
		map.put(object.getUniversalId(), object);
		long start = 0;
		if(Log.isLogging()) {
			start = System.currentTimeMillis();    
		}
		try {
			File file = getFile(domain, object.getUniversalId());
			if(!file.exists()) {
				file.createNewFile();
			}

			// FileOutputStream truncates an existing file, so the file holds only the latest
			// version.
			Output output = new Output(new FileOutputStream(file));
			// Custom types store the object their cacheObject returns, together with its class, so
			// readObject can restore it without knowing its type.
			if(CustomCacheSerialization.class.isAssignableFrom(domain)) {
				Object cacheObject = ((CustomCacheSerialization)object).cacheObject(this);
				kryo.writeClassAndObject(output, cacheObject);
			}
			else {
				kryo.writeObject(output, object);
			}
			output.flush();
			output.close();
			if(Log.isLogging()) {
				long end = System.currentTimeMillis();
				long diff = end - start;
				Log.logD("The file was successfully written. The size of the file is " + file.length() / 1000D + "kb. It took " + diff + " msec (" + file.length() / 1000D / (diff / 1000D) + " kb/s)");
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			Log.logW("An exeption occurred when saving the object " + object.getUniversalId() + " of type " + domain.getName(), e);
		}
	}
	

	@Override
	public synchronized <T extends CachedDomain> T doCache(Class<T> domain, T object) {
		Log.logD("Caching " + object.getUniversalId() + " of type " + domain.getName());
		String status = object.getStatus();
		if(status != null) {
			if(status.equals("OK") || status.equals("")) {
				Log.logD("Writing object to cache since the server returned status -> " + status);
				writeObject(domain, object);
			}
			else if(status.equals("CACHE_OK")) {
				Log.logD("Server says that our cache is okay with status code \"" + status + "\". Returning what is the the cache");
				return getCacheEntry(domain, object.getUniversalId());
			}
			Log.logD("Returning the cachedDomain parameter since it is now in the cache");
		}
		return object;
	}
	
	
	@Override
	public synchronized <T extends CachedDomain> T getCacheEntry(Class<T> domain, Object uid) {
		return readObject(domain, uid);
	}

	@Override
	public void clearCacheEntries(Class<?> domain, Collection<Object> keepEntries) {
		Log.logD("Clearing cache entries for type " + domain.getName());
		Set<String> entries = new HashSet<String>();
		for(Object obj : keepEntries) {
			entries.add(obj == null ? "null" : obj.toString());
		}
		// The memory copies go too, or a deleted entry would still be returned
		synchronized(this) {
			Map<Object, CachedDomain> map = memCache.get(domain.getName());
			if(map != null) {
				for(Iterator<Object> itr = map.keySet().iterator(); itr.hasNext();) {
					Object key = itr.next();
					if(!entries.contains(key == null ? "null" : key.toString()))
						itr.remove();
				}
			}
		}
		// The file pass runs outside the lock. listFiles returns null when the folder cannot be
		// listed, and the check below skips that case.
		File[] files = getDomainDir(domain).listFiles();
		if(files != null) {
			for(File file : files) {
				if(!entries.contains(file.getName())) {
					Log.logD("Deleting file " + file.getName() + " of type " + domain.getName());
					file.delete();
				}
			}
		}
	}
	
	@Override
	public synchronized void clear() {
		memCache = new HashMap<String, Map<Object,CachedDomain>>();
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
