package host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import host.mixin.MixinHost;

/** Boots the mixin host once per test JVM so that JUnit loads every test class, and the mod through it, with the mixins applied. */
public final class HostSessionListener implements LauncherSessionListener {
    /**
     * The context loader from before the session opened, put back when it closes.
     */
    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Thread thread = Thread.currentThread();
        previous = thread.getContextClassLoader();
        thread.setContextClassLoader(MixinHost.boot("org.junit.", "org.opentest4j.", "org.apiguardian."));
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
