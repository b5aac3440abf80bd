package se.galvolin.davinci.util;

/**
 * The functions of the app's native library, installed with Native.initNatives.
 */
public interface NativeInterface {
	long random();

	void srandom(long seed);

	String getDeviceID();

	/** The password hash sent on login and register. */
	String encode(String clear);

	/** The request ticket. */
	String sign(String command, String timestamp, String session, String version);
}
