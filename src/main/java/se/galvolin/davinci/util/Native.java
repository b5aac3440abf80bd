/*
 * Static front that forwards randomness, the device id, encoding and request signing to one
 * NativeInterface set by initNatives. Every method dereferences that instance, so initNatives must
 * run first or calls fail with a NullPointerException. A later call to initNatives replaces the
 * instance for all callers.
 */
package se.galvolin.davinci.util;

public class Native {

    private static NativeInterface instance;

    public static void initNatives(NativeInterface interf) {
        instance = interf;
    }

    public static long random() {
        return instance.random();
    }

    public static void srandom(long seed) {
        instance.srandom(seed);
    }

    public static String getDeviceID() {
        return instance.getDeviceID();
    }

    public static String encode(String clear) {
        return instance.encode(clear);
    }

    public static String sign(String command, String timestamp, String session, String version) {
        return instance.sign(command, timestamp, session, version);
    }

}
