package se.galvolin.quizcross;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
