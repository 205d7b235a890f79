/*
 * Checks the mod's behaviour with optional client mods (Sodium or Embeddium, EntityCulling, Iris
 * or Oculus, Voxy) reported absent or present. It does this by setting the loaded-mod list and
 * opening and closing portal render layers with pushPortalLayer and popPortalLayer. The Voxy
 * invoker, the layer stack, the LOD config flag and ModCompat's cached flags are shared static
 * state, so reset() restores all of them after every test. A last test has the mixin environment
 * apply every mixin and checks that each was recorded as applied.
 */
package neoportals.compat;

import static org.junit.jupiter.api.Assertions.*;
import static velretix.imm_ptl.core.render.context_management.PortalRendering.*;

import com.milelor.seamlessportals.compat.*;
import com.milelor.seamlessportals.portal.PortalInfo;
import dev.tr7zw.entityculling.versionless.EntityCullingVersionlessBase;
import java.lang.reflect.Field;
import java.util.*;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.rendering.*;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.*;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.render.context_management.RenderStates;

class CompatTest extends neoportals.HostTest {
    /**
     * The Voxy-present invoker, called directly; only passGuardDefersAndHides installs it as
     * VoxyInterface.invoker.
     */
    final VoxyInterface.Invoker voxy = new VoxyInterface.OnVoxyPresent();
    /**
     * main is read again before each test; other is a new, separate renderer.
     */
    LevelRenderer main, other = new LevelRenderer();

    static void enterPortal() {
        // A random id on each call makes nested layers distinct portals.
        pushPortalLayer(new PortalInfo(UUID.randomUUID(), Level.OVERWORLD, BlockPos.ZERO, Direction.Axis.X, 2, 3));
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField only sees fields declared on the runtime class itself, not inherited
        // ones, and throws NoSuchFieldException for anything else.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // reports these mods loaded (forgetting ModCompat's flags), with a shader pack in use
    static void mods(String... ids) throws Exception {
        ModList.get().setLoadedMods(Set.of(ids));
        // set(null, null) only works on static fields; only wrapper Boolean fields are cleared, so
        // primitive boolean fields keep their values.
        for (Field f : ModCompat.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Boolean.class) f.set(null, null);
        }
        IrisApi.getInstance().shaderPackInUse = true;
    }

    @BeforeEach
    void mainRenderer() {
        // Read after HostTest has started the host for this test.
        main = Minecraft.getInstance().levelRenderer;
    }

    @AfterEach
    void reset() throws Exception {
        // With no ids, every mod reads as absent again.
        mods();
        VoxyInterface.invoker = new VoxyInterface.Invoker();
        while (isRendering()) popPortalLayer();
        // Restores the LOD setting that createAndPromote turns off.
        IPConfig.getConfig().voxyLodsInPortalViews = true;
        ((IVoxyRenderSystemHolder) main).voxy$shutdownRenderer();
    }

    @Test
    void modsAbsent() throws Exception {
        mods();
        // Without Sodium, marking a section dirty queues no rebuild.
        SodiumCompat.markDirty(other, 1, 2, 3);
        enterPortal();
        // No mod is loaded even though shaderPackInUse is true, so IrisInterface reports no
        // shaders, and the open portal layer leaves entity culling on.
        assertTrue(EntityCullingVersionlessBase.enabled && other.sodium$getWorldRenderer().rebuilds.isEmpty()
            && run("/neoportals compat").contains("✘ Sodium (not loaded)") && !IrisInterface.invoker.isShaders());
    }

    @Test
    void modsPresent() throws Exception {
        // Embeddium counts as Sodium and Oculus as Iris, as the compat and status replies show.
        mods("embeddium", "entityculling", "oculus");
        enterPortal();
        enterPortal();
        // With one of the two nested layers still open, entity culling stays off.
        popPortalLayer();
        assertFalse(EntityCullingVersionlessBase.enabled);
        // Closing the last layer turns it back on.
        popPortalLayer();
        SodiumCompat.markDirty(other, 1, 2, 3);
        assertTrue(EntityCullingVersionlessBase.enabled && IrisCompat.isShadersActive()
            && run("/neoportals compat").contains("✔ Sodium") && run("/neoportals status").contains("Sodium EntityCulling Iris"));
        // The rebuild queued on other is exactly the marked position.
        assertEquals(List.of(new BlockPos(1, 2, 3)), other.sodium$getWorldRenderer().rebuilds);
    }

    @Test
    void clientSetupInstallsVoxy() throws Exception {
        var l = ClassLoader.getSystemClassLoader(); // the mod once more, outside the mixin host
        var mods = l.loadClass(ModList.class.getName()).getMethod("get").invoke(null);
        mods.getClass().getMethod("setLoadedMods", Set.class).invoke(mods, Set.of("voxy"));
        var setup = l.loadClass("com.milelor.seamlessportals.neoforge.SeamlessPortalsClient")
            .getDeclaredMethod("onClientSetup", l.loadClass("net.neoforged.fml.event.lifecycle.FMLClientSetupEvent"));
        setup.setAccessible(true);
        // The event argument is null, so onClientSetup must not touch its event for this test to
        // pass.
        setup.invoke(null, (Object) null);
        // Reads invoker through that loader's VoxyInterface class, after setup found voxy reported
        // as loaded.
        assertEquals("OnVoxyPresent", l.loadClass(VoxyInterface.class.getName()).getField("invoker").get(null).getClass().getSimpleName());
    }

    @Test
    void createAndPromote() {
        voxy.createRendererNow(main);
        // The promotion hook takes the new main renderer first and the replaced one last; here
        // other is promoted with main's level.
        voxy.onPlayerDimensionChangePromoted(other, main.getLevel(), main);
        assertTrue(voxy.hasRenderSystem(main));
        // other's debug lines name main's level, the overworld.
        assertEquals(List.of("[Voxy] LODs of minecraft:overworld"), voxy.debugInfo(other));
        IPConfig.getConfig().voxyLodsInPortalViews = false;
        // With LODs in portal views turned off, the renderer passed last shows no Voxy debug
        // lines.
        voxy.onPlayerDimensionChangePromoted(main, main.getLevel(), other);
        assertTrue(voxy.debugInfo(other).isEmpty());
    }

    @Test
    void canCreateOnlyWithOwnIrisPipelineCurrent() throws Exception {
        mods("iris");
        // A pipeline prepared for the overworld matches main's level, so creation is allowed; one
        // prepared for the End does not match.
        Iris.preparePipeline(Level.OVERWORLD);
        assertTrue(voxy.canCreateNow(main));
        Iris.preparePipeline(Level.END);
        assertFalse(voxy.canCreateNow(main));
    }

    @Test
    void passGuardDefersAndHides() {
        // Installed as the global invoker, so the renderers' own create calls go through it.
        VoxyInterface.invoker = voxy;
        // Both create calls below happen inside an open portal layer.
        enterPortal();
        ((IVoxyRenderSystemHolder) main).voxy$createRenderer();
        ((IVoxyRenderSystemHolder) other).voxy$createRenderer();
        popPortalLayer();
        // Once the layer is closed, main has a render system and other has none.
        assertTrue(voxy.hasRenderSystem(main) && !voxy.hasRenderSystem(other));
        voxy.createRendererNow(other);
        enterPortal();
        // Even after other's system is created directly, it reads as absent while a layer is open.
        assertTrue(voxy.hasRenderSystem(main) && !voxy.hasRenderSystem(other));
    }

    @Test
    void viewportPerPortalAndLayer() {
        // Every viewport the selector hands out comes from Viewport::new.
        var s = new ViewportSelector<>(Viewport::new);
        RenderStates.frameIndex = 1000;
        enterPortal();
        var outer = s.getViewport();
        enterPortal();
        var inner = s.getViewport();
        popPortalLayer();
        // Going back to the outer layer reuses its viewport.
        assertSame(outer, s.getViewport());
        // 400 frames later, the next call deletes inner, unused since frame 1000, and keeps outer,
        // which this call has just used.
        RenderStates.frameIndex = 1400;
        s.getViewport();
        assertTrue(inner.deleted && !outer.deleted);
        // free deletes the viewport that remains.
        s.free();
        assertTrue(outer.deleted);
    }

    @Test
    void mixinAudit() throws Exception {
        var env = MixinEnvironment.getCurrentEnvironment();
        // audit applies every pending mixin before the checks below read the results.
        env.audit();
        // Reads private fields of the mixin transformer by name: its processor, then the
        // processor's list of configs.
        for (Object c : (List<?>) field(field(env.getActiveTransformer(), "processor"), "configs")) {
            var mixins = (List<?>) field(c, "mixins");
            // Every mixin class a config declares became a mixin entry.
            assertEquals(((List<?>) field(c, "mixinClasses")).size(), mixins.size());
            // Each entry appears among the applied mixins of the class named by its className
            // field.
            for (Object x : mixins) assertTrue(ClassInfo.forName((String) field(x, "className")).getAppliedMixins().contains(x));
        }
    }
}
