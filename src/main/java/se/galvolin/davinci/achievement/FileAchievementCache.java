/*
 * Keeps the achievement list and the time it was saved in one file, serialized with Kryo. Each
 * getter reads and deserializes the whole file again. If the file is missing or cannot be read,
 * the getters fall back to an empty entry, with a null list and a timestamp of 0, so a caller sees
 * no usable cache. Writing replaces the file's contents, and clear deletes the file.
 */
package se.galvolin.davinci.achievement;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import se.galvolin.davinci.connector.domains.AchievementList;

/** Saves the achievements in a {@link File} using Kryo */
public class FileAchievementCache implements AchievementCache {
	
	private Kryo kryo = new Kryo();
	
	private File file;
	
	public FileAchievementCache(File file) {
		this.file = file;
		// Kryo uses CompatibleFieldSerializer by default for every class it writes here, including
		// Cache and AchievementList.
		kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
	}

	@Override
	public AchievementList getAchievementList() {
		// Reads the file on its own, separately from lastUpdated, so the two values come from
		// separate reads.
		return readFile().list;
	}

	@Override
	public long lastUpdated() {
		return readFile().lastUpdated;
	}
	
	@Override
	public void updateAchievementList(AchievementList list) {
		try { 
			Output output = new Output(new FileOutputStream(file));
			Cache cache = new Cache();
			// The timestamp is taken when the list is written; AchievementManager treats the cache
			// as fresh when this is within the last hour.
			cache.lastUpdated = System.currentTimeMillis();
			cache.list = list;
			kryo.writeObject(output, cache);
			output.flush();output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Cache readFile() {
		//The default if we get a error
		Cache result = new Cache();
		try { 
			Input input = new Input(new FileInputStream(file));
			try {
				result = kryo.readObject(input, Cache.class);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public void clear() {
		try { file.delete(); } 
		catch (Exception e) { e.printStackTrace(); }
	}
	
	private static class Cache {
		long lastUpdated;
		AchievementList list;
	}
}
