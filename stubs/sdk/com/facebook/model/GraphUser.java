// Stand-in for Facebook SDK 3.x model.GraphUser.
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
