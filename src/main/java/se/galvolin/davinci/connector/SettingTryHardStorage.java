/*
 * Keeps the same newest-first queue of failed requests as the file storage, but as a JSON string
 * in a string setting keyed by the user id. Unlike the file version, a null or empty setting reads
 * as an empty queue, and an emptied array is written back rather than removed.
 */
package se.galvolin.davinci.connector;

import org.json.JSONArray;
import org.json.JSONObject;

import se.galvolin.davinci.setting.AbstractStringSetting;

public class SettingTryHardStorage implements TryHardStorage
{
	private AbstractStringSetting setting;
	
	public SettingTryHardStorage(AbstractStringSetting setting)
	{
		this.setting = setting;
	}
	
	@Override
	public synchronized void storeFailedRequest(Session session, JSONObject object) throws Exception
	{
		// Key is the id in decimal, e.g. user 42 uses "42".
		String str = setting.get(Long.toString(session.getUserId()));
		JSONObject obj;
		
		if(str == null || str.equals(""))
			obj = new JSONObject();
		else
			obj = new JSONObject(str);
		
		JSONArray array;
		
		if(obj.has("requests"))
			array = obj.getJSONArray("requests");
		else
			array = new JSONArray();
		
		array.put(object);
		obj.put("requests", array);
		setting.set(Long.toString(session.getUserId()), obj.toString());
	}

	@Override
	public synchronized JSONObject pullFailedRequest(Session session) throws Exception
	{
		JSONObject get = null;
		String str = setting.get(Long.toString(session.getUserId()));
		
		if(str != null && !str.equals("")) {
			JSONObject obj = new JSONObject(str);
			JSONArray array = obj.getJSONArray("requests");
			
			// An empty array leaves the setting unchanged and returns null.
			if(array.length() != 0) {
				//Remove current and store.
				int index = array.length() - 1; //Pick the most recently stored one.
				JSONArray newObj = new JSONArray();
				
				get = array.getJSONObject(index);
				
				// Copies entries below index: with length 3 it returns entry 2 and keeps entries 0
				// and 1.
				for(int i = 0; i < index; ++i) {
					newObj.put(i, array.getJSONObject(i));
				}
				
				obj.put("requests", newObj);
				setting.set(Long.toString(session.getUserId()), obj.toString());
			}
		}
		
		return get;
	}
}
