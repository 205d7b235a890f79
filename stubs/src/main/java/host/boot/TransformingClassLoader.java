// Stand-in: the host's transforming class loader that applies mod mixins while defining classes.
package host.boot;

import java.io.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class TransformingClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.asm.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.slf4j.", "org.lwjgl.", "com.google.", "host.boot."};

    TransformingClassLoader(ClassLoader parent) { super("neoportals-host", parent); }

    static byte[] bytes(ClassLoader l, String name) throws IOException {
        try (InputStream in = l.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try { b = bytes(getParent(), name); } catch (IOException e) { throw new ClassNotFoundException(name, e); }
                Object t = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
                if (t instanceof IMixinTransformer m) b = m.transformClassBytes(name, name, b);
                if (b == null) return super.loadClass(name, resolve);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
