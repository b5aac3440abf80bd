package se.galvolin.ad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
