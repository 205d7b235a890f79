// Stand-in: the host game's launcher; runs host.Example with the mod's mixins applied.
package host.boot;

import java.lang.reflect.InvocationTargetException;

public final class Main {
    public static void main(String[] args) throws Throwable {
        ClassLoader l = MixinHost.loader();
        Thread.currentThread().setContextClassLoader(l);
        try {
            Class.forName("host.Example", true, l).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
