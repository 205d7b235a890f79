// Stand-in: the Mixin service that NeoForge's loader provides to apply mod mixins.
package host.boot;

import java.io.*;
import java.net.URL;
import java.util.*;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.logging.*;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

public class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    public String getName() { return "NeoPortalsHost"; }
    public boolean isValid() { return true; }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_17; }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String n) { return MixinHost.LOADER.getParent().getResourceAsStream(n); }

    @Override protected ILogger createLogger(String n) {
        return new LoggerAdapterConsole(n) {
            @Override public void log(Level l, String m, Object... p) { if (l.compareTo(Level.WARN) <= 0) super.log(l, m, p); }
            @Override public void log(Level l, String m, Throwable t) { if (l.compareTo(Level.WARN) <= 0) super.log(l, m, t); }
        };
    }

    @Override public void offer(IMixinInternal i) {
        super.offer(i);
        if (i instanceof IMixinTransformerFactory f) f.createTransformer();
    }

    public URL[] getClassPath() { return new URL[0]; }
    public Class<?> findClass(String n) throws ClassNotFoundException { return findClass(n, true); }
    public Class<?> findClass(String n, boolean init) throws ClassNotFoundException { return Class.forName(n, init, MixinHost.LOADER); }
    public Class<?> findAgentClass(String n, boolean init) throws ClassNotFoundException { return Class.forName(n, init, MixinHost.class.getClassLoader()); }

    public ClassNode getClassNode(String n) throws ClassNotFoundException, IOException { return getClassNode(n, true, 0); }
    public ClassNode getClassNode(String n, boolean t) throws ClassNotFoundException, IOException { return getClassNode(n, t, 0); }
    public ClassNode getClassNode(String n, boolean t, int flags) throws ClassNotFoundException, IOException {
        byte[] b = TransformingClassLoader.bytes(MixinHost.LOADER.getParent(), n);
        if (b == null) throw new ClassNotFoundException(n);
        ClassNode c = new ClassNode();
        new ClassReader(b).accept(c, flags);
        return c;
    }
}
