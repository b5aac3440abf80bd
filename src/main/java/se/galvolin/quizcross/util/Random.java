package se.galvolin.quizcross.util;

import se.galvolin.davinci.util.NativeInterface;

/**
 * Uses the jni to get our random character generator and/or device id from device.
 *
 */
public class Random implements NativeInterface{
	static{
		// Loads the native library when the class initializes, before any native method below can
		// run. If the library is missing, class initialization fails.
		System.loadLibrary("rumbleapi");
	}
	
	
	public native void srandom(long seed);
	public native long random();
	public native String getDeviceID();
	public native String encode(String stringToEncode);
	public native String sign(String host, String objecttype, String action, String message);
	
}
