/*
 * Client platform kinds; DaVinci.init always passes ANDROID to the Session.
 */
package se.galvolin.davinci;

public enum Platform {
	ANDROID, TEST;
}
