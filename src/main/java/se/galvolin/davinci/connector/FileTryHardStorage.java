/*
 * Keeps a per-user queue of failed request JSON objects in a file under baseDir, as a JSON object
 * whose "requests" array holds them. storeFailedRequest reads the file if it exists, appends to
 * the array and rewrites the whole file. pullFailedRequest reads it, takes the last entry and
 * rewrites the file with the rest, so requests come back newest first. Both methods are
 * synchronized on the instance, so calls on one storage object never interleave their read and
 * rewrite.
 */
package se.galvolin.davinci.connector;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileTryHardStorage implements TryHardStorage
{
	private File	baseDir;
	
	/**
	 * A try hard storage that stores JSONObject to file.
	 * @param baseDir directory holding one file per user
	 */
	public FileTryHardStorage(File baseDir) {
		this.baseDir = baseDir;
	}
	
	private File getFile(long userId) {
		// One file per user, named from the id: user 42 maps to "userId_42.json" inside baseDir.
		return new File(baseDir, "userId_" + Long.toString(userId) + ".json");
	}
	
	@Override
	public synchronized void storeFailedRequest(Session session, JSONObject object) throws Exception
	{
		File file = getFile(session.getUserId());
		JSONObject obj;
		
		if(!file.exists()) {
			obj = new JSONObject();
		} else {
			FileReader fr  = new FileReader(file);
			try {
			StringBuilder sb = new StringBuilder();
			
			// Reads in 16-char chunks; only the first read chars of a chunk are appended, because
			// the last chunk may be partly filled.
			char[] buffer = new char[16];
			int read;
			while((read = fr.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
			
			obj = new JSONObject(sb.toString());
			} finally {
				fr.close();
			}
		}
		
		JSONArray array;
		
		if(!obj.has("requests")) {
			array = new JSONArray();
		} else
			array = obj.getJSONArray("requests");
		
		array.put(object);
		// Putting the array back attaches a newly created one; an existing one is simply put under
		// the same key again.
		obj.put("requests", array);
		// FileWriter truncates the file, so the full updated object replaces the old content.
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(obj.toString().toCharArray());
			fw.flush();
		} finally {
			fw.close();
		}
	}

	@Override
	public synchronized JSONObject pullFailedRequest(Session session) throws Exception
	{
		File file = getFile(session.getUserId());
		FileReader fr = new FileReader(file);
		JSONObject obj;
		try {
		StringBuilder sb = new StringBuilder();
		
		char[] buffer = new char[16];
		int read;
		while((read = fr.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		
		obj = new JSONObject(sb.toString());
		} finally {
			fr.close();
		}
		JSONArray array = obj.getJSONArray("requests");
		JSONObject get = null;
		
		// An empty array means the previous pull took the last entry and wrote back an empty list;
		// this pull deletes the file and returns null.
		if(array.length() == 0)
			file.delete();
		else {
			// Takes the newest entry: with [a, b, c] this returns c and rewrites the file with [a,
			// b].
			get = array.getJSONObject(array.length() - 1);
			
			if(get != null) {
				// Store the remaining requests without the pulled one
				JSONArray rest = new JSONArray();
				for(int i = 0; i < array.length() - 1; ++i) {
					rest.put(array.get(i));
				}
				obj.put("requests", rest);
				FileWriter fw = new FileWriter(file);
				fw.write(obj.toString().toCharArray());
				fw.flush();
				fw.close();
			} else
				get = null;
		}
		
		return get;
	}
}
