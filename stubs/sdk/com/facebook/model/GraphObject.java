// Stand-in for Facebook SDK 3.x model.GraphObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
