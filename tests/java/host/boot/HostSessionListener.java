// Stand-in: makes JUnit load test classes through the host's mixin-applying class loader.
package host.boot;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * When JUnit opens a launcher session, replaces the current thread's context class loader with
 * MixinHost.loader(); nothing puts the previous loader back when the session closes.
 */
public class HostSessionListener implements LauncherSessionListener {
    @Override public void launcherSessionOpened(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(MixinHost.loader());
    }
}
