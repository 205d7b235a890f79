// Stand-in: bootstraps Mixin and its configs the way NeoForge's loader does for the mod.
package host.boot;

import java.lang.reflect.Method;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.*;

public final class MixinHost {
    static final TransformingClassLoader LOADER = new TransformingClassLoader(MixinHost.class.getClassLoader());
    private static boolean started;

    private MixinHost() {}

    public static synchronized TransformingClassLoader loader() {
        if (!started) {
            started = true;
            MixinBootstrap.init();
            Mixins.addConfigurations("neoportals.mixins.json", "neoportals.compat.mixins.json", "voxy.mixins.json");
            try {
                // Mixin is forced into its DEFAULT phase by reflection, whereas NeoForge's
                // launcher moves through the phases during its own startup.
                Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                m.setAccessible(true);
                m.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        }
        return LOADER;
    }
}
