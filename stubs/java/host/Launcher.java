// Stand-in for the game's launcher: boots the Mixin library with the mod's config, then starts the game through the transforming loader.
package host;

import host.mixin.MixinHost;

public final class Launcher {
    private Launcher() {
    }

    /** Usage: host.Launcher [file]: reads lines from the file, or from standard input without one. */
    public static void main(String[] args) throws Throwable {
        // The game's log and the chat go to standard output, in the order they happen.
        defaultProperty("org.slf4j.simpleLogger.logFile", "System.out");
        defaultProperty("org.slf4j.simpleLogger.showThreadName", "false");
        defaultProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        defaultProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        ClassLoader loader = MixinHost.boot();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("host.Game", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static void defaultProperty(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
