/*
 * Stores each user's key/value data for each achievement as one Kryo-serialized map per file.
 * Handles from getAchievementData hold no map in memory. Every get, values and keySet call reads
 * the file again, and put and remove read the map, change it and write the whole map back. The
 * synchronized methods lock only the handle they are called on, and a new handle is created on
 * each getAchievementData call.
 */
package se.galvolin.davinci.achievement;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Single threaded file based data mapping. All Persistent achievement data will be stored in {@link File}s */
public class FileAchievementData implements AchievementDataProvidier {

	private Kryo kryo = new Kryo();
	
	private File dir;
	
	public FileAchievementData(File dir) {
		this.dir = dir;
	}
	
	private File getAchievementFile(MapAchievementData achievementData) {
		// For example, user 42 and an achievement named "runner" map to dir/42/runner.data.
		return new File(getUserDirectory(achievementData.getUserId()), achievementData.getAchievement().getName() + ".data");
	}
	
	private File getUserDirectory(long userId) {
		return new File(dir, Long.toString(userId));
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> readAchievementData(MapAchievementData achievementData) {
		File file = getAchievementFile(achievementData); Map<String, Object> map;
		// A missing file gives an empty map, so the first put starts from nothing.
		if(!file.exists()) {
			map = new HashMap<String, Object>();
		} else {
			try { 
				Input input = new Input(new FileInputStream(file)); 
				// Only HashMaps are written by this class, so the cast matches what
				// writeClassAndObject stored.
				map = (HashMap<String, Object>)kryo.readClassAndObject(input); 
				input.close(); 
			} catch (Throwable e) {
				map = new HashMap<String, Object>();
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	private void saveAchievementData(MapAchievementData achievementData, Map<String, Object> data) {
		File file = getAchievementFile(achievementData);
		try {
			if(!file.exists()) {
				// The user directory has to exist before createNewFile can create the file inside
				// it.
				getUserDirectory(achievementData.getUserId()).mkdirs(); //Make parent dirs if we need to
				file.createNewFile(); //Create a new file if needed
			}
			Output output = new Output(new FileOutputStream(file));
			// The class is written along with the map so that readClassAndObject can rebuild it
			// without being told the type.
			kryo.writeClassAndObject(output, data);
			output.flush();output.close();
		} catch (Throwable e) { e.printStackTrace(); }
	}

	@Override
	public AchievementData getAchievementData(long userId, Achievement<?> achievement) {
		return new MapAchievementData(userId, achievement);
	}
	
	private class MapAchievementData implements AchievementData {
		private Achievement<?> achievement;
		private long userId;
		
		private MapAchievementData(long userId, Achievement<?> achievement) {
			this.achievement = achievement;
			this.userId = userId;
		}
		
		@Override
		public synchronized Object get(String key) {
			return readAchievementData(this).get(key);
		}
		
		@Override
		public synchronized void put(String key, Object object) {
			Map<String, Object> data = readAchievementData(this);
			data.put(key, object);
			saveAchievementData(this, data);
		}
		
		@Override
		public synchronized void remove(String key) {
			Map<String, Object> data = readAchievementData(this);
			data.remove(key);
			saveAchievementData(this, data);
		}
		
		@Override
		public synchronized Collection<Object> values() {
			return new ArrayList<Object>(readAchievementData(this).values());
		}
		
		@Override
		public synchronized Set<String> keySet() {
			return new HashSet<String>(readAchievementData(this).keySet());
		}
		
		@Override
		public Achievement<?> getAchievement() {
			return achievement;
		}
		
		@Override
		public long getUserId() {
			return userId;
		}
	}
}
