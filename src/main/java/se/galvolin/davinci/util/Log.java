/*
 * Static logging front that forwards to one shared Logger set by setLogger, and every call does
 * nothing while none is set. The overloads without a tag derive one from the calling class's
 * simple name. They also prefix the message with the calling method's name, found by walking the
 * current stack trace.
 */
package se.galvolin.davinci.util;

public class Log {

    private static class Caller {

        private String className;
        private String methodName;

    }

    private static Logger logger;

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        Log.logger = logger;
    }

    public static boolean isLogging() {
        return logger != null;
    }

    /**
     * Skips every frame that belongs to Log itself, so the first other frame is the code that
     * called into Log. If no such frame exists, both fields stay null and the tag and prefix come
     * out as null.
     */
    private static Caller getClassCaller() {
        Caller caller = new Caller();
        Throwable t = new Throwable();
        t.fillInStackTrace();
        StackTraceElement element = null;
        for (StackTraceElement stackTraceElement : t.getStackTrace()) {
            if (!stackTraceElement.getClassName().equals(Log.class.getName())) {
                element = stackTraceElement;
                break;
            }
        }
        if (element != null) {
            caller.methodName = element.getMethodName();
            // Keeps only the part after the last dot, and both branches yield that part. Example:
            // the frame a.b.Game gives the tag Game, and a nested class keeps its $ form, such as
            // Outer$Inner.
            String[] splitedClassName = element.getClassName().split("\\.");
            if (splitedClassName.length == 1) {
                caller.className = splitedClassName[0];
            }
            else {
                caller.className = splitedClassName[splitedClassName.length - 1];
            }
        }
        return caller;
    }

    public static void log(Logger.Level level, String tag, String message) {
        if (isLogging()) {
            logger.log(level, tag, message);
        }
    }

    public static void log(Logger.Level level, String tag, String message, Throwable thown) {
        if (isLogging()) {
            logger.log(level, tag, message, thown);
        }
    }

    public static void logD(String tag, String message) {
        if (isLogging()) {
            log(Logger.Level.DEBUG, tag, message);
        }
    }

    public static void logW(String tag, String message) {
        if (isLogging()) {
            log(Logger.Level.WARNING, tag, message);
        }
    }

    public static void logE(String tag, String message) {
        if (isLogging()) {
            log(Logger.Level.SEVERE, tag, message);
        }
    }

    /**
     * Example: logD("ready") called from method start of a.b.Game logs at DEBUG with tag Game and
     * message start::ready.
     */
    public static void logD(String message) {
        if (isLogging()) {
            Caller caller = getClassCaller();
            log(Logger.Level.DEBUG, caller.className, caller.methodName + "::" + message);
        }
    }

    public static void logW(String message) {
        if (isLogging()) {
            Caller caller = getClassCaller();
            log(Logger.Level.WARNING, caller.className, caller.methodName + "::" + message);
        }
    }

    public static void logE(String message) {
        if (isLogging()) {
            Caller caller = getClassCaller();
            log(Logger.Level.SEVERE, caller.className, caller.methodName + "::" + message);
        }
    }

    public static void logW(String message, Throwable thrown) {
        if (isLogging()) {
            Caller caller = getClassCaller();
            log(Logger.Level.WARNING, caller.className, caller.methodName + "::" + message, thrown);
        }
    }

    public static void logE(String message, Throwable thrown) {
        if (isLogging()) {
            Caller caller = getClassCaller();
            log(Logger.Level.SEVERE, caller.className, caller.methodName + "::" + message, thrown);
        }
    }

    public static void logW(String tag, String message, Throwable thrown) {
        if (isLogging()) {
            log(Logger.Level.WARNING, tag, message, thrown);
        }
    }

    public static void logE(String tag, String message, Throwable thrown) {
        if (isLogging()) {
            log(Logger.Level.SEVERE, tag, message, thrown);
        }
    }

}
