package neoportals.compat;

import static org.junit.jupiter.api.Assertions.*;
import static velretix.imm_ptl.core.ClientWorldLoader.*;
import static velretix.imm_ptl.core.render.context_management.PortalRendering.*;

import com.milelor.seamlessportals.compat.*;
import com.milelor.seamlessportals.neoforge.SeamlessPortalsClient;
import com.milelor.seamlessportals.portal.PortalInfo;
import dev.tr7zw.entityculling.versionless.EntityCullingVersionlessBase;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.rendering.*;
import neoportals.HostTest;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.*;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.render.context_management.RenderStates;

// The other mods' compat, present and absent, and part 002's Voxy compat.
class CompatTest extends HostTest {
    final LevelRenderer other = new LevelRenderer();
    final ClientLevel nether = new ClientLevel(Level.NETHER);
    final VoxyInterface.Invoker voxy = new VoxyInterface.OnVoxyPresent();
    LevelRenderer main;

    static PortalInfo portal() {
        return new PortalInfo(UUID.randomUUID(), Level.OVERWORLD, BlockPos.ZERO, Direction.Axis.X, 2, 3);
    }

    static IVoxyRenderSystemHolder h(LevelRenderer r) {
        return (IVoxyRenderSystemHolder) r;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // reports these mods loaded and forgets ModCompat's cached flags
    static void mods(String... ids) throws Exception {
        ModList.get().setLoadedMods(Set.of(ids));
        for (Field f : ModCompat.class.getDeclaredFields()) {
            if (f.getType() == Boolean.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    @BeforeEach
    void voxyPresent() {
        main = Minecraft.getInstance().levelRenderer;
        VoxyInterface.invoker = voxy;
    }

    @AfterEach
    void reset() throws Exception {
        mods();
        IrisApi.getInstance().shaderPackInUse = false;
        VoxyInterface.invoker = new VoxyInterface.Invoker();
        while (isRendering()) {
            popPortalLayer();
        }
        creatingClientWorld = worldSwitched = false;
        IPConfig.getConfig().voxyLodsInPortalViews = true;
        h(main).voxy$shutdownRenderer();
    }

    @Test
    void modFlagsAndCommands() throws Exception {
        assertTrue(run("/neoportals compat").contains("✘ Sodium (not loaded)"));
        mods("embeddium", "entityculling", "oculus");
        assertTrue(ModCompat.isSodiumLoaded() && !ModCompat.isCreateLoaded() && run("/neoportals compat").contains("✔ Sodium"));
        assertTrue(run("/neoportals status").contains("Sodium EntityCulling Iris"));
    }

    @Test
    void irisShaderState() throws Exception {
        IrisApi.getInstance().shaderPackInUse = true;
        assertFalse(IrisCompat.isShadersActive() || IrisInterface.invoker.isShaders());
        mods("iris");
        assertTrue(IrisCompat.isShadersActive() && IrisInterface.invoker.isShaders());
    }

    @Test
    void entityCullingOffWhilePortalsRender() throws Exception {
        pushPortalLayer(portal());
        assertTrue(EntityCullingVersionlessBase.enabled);
        popPortalLayer();
        mods("entityculling");
        pushPortalLayer(portal());
        pushPortalLayer(portal());
        popPortalLayer();
        assertFalse(EntityCullingVersionlessBase.enabled);
        popPortalLayer();
        assertTrue(EntityCullingVersionlessBase.enabled);
    }

    @Test
    void sodiumMarkDirty() throws Exception {
        SodiumCompat.markDirty(other, 1, 2, 3);
        mods("sodium");
        SodiumCompat.markDirty(other, 1, 2, 3);
        assertEquals(List.of(new BlockPos(1, 2, 3)), other.sodium$getWorldRenderer().rebuilds);
    }

    @Test
    void absentVoxyDoesNothing() {
        VoxyInterface.Invoker i = new VoxyInterface.Invoker();
        i.createRendererNow(main);
        i.onPlayerDimensionChangePromoted(other, nether, main);
        assertFalse(i.isVoxyPresent() || i.hasRenderSystem(main) || h(other).voxy$getRenderSystem() != null);
        assertTrue(i.debugInfo(main).isEmpty() && i.canCreateNow(main));
    }

    @Test
    void clientSetupInstallsVoxy() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(":")) {
            urls.add(Path.of(p).toUri().toURL());
        }
        // a second copy of the mod, whose client setup may run once more
        ClassLoader l = new URLClassLoader(urls.toArray(new URL[0]), null);
        Object mods = l.loadClass(ModList.class.getName()).getMethod("get").invoke(null);
        mods.getClass().getMethod("setLoadedMods", Set.class).invoke(mods, Set.of("voxy"));
        Method setup = l.loadClass(SeamlessPortalsClient.class.getName())
            .getDeclaredMethod("onClientSetup", l.loadClass(FMLClientSetupEvent.class.getName()));
        setup.setAccessible(true);
        setup.invoke(null, (Object) null);
        assertEquals("OnVoxyPresent", l.loadClass(VoxyInterface.class.getName()).getField("invoker").get(null).getClass().getSimpleName());
    }

    @Test
    void createPromoteAndDebugInfo() {
        voxy.createRendererNow(main);
        voxy.onPlayerDimensionChangePromoted(other, nether, main);
        assertTrue(voxy.hasRenderSystem(main));
        assertEquals(List.of("[Voxy] LODs of minecraft:the_nether"), voxy.debugInfo(other));
        IPConfig.getConfig().voxyLodsInPortalViews = false;
        voxy.onPlayerDimensionChangePromoted(main, nether, other);
        assertTrue(voxy.debugInfo(other).isEmpty());
    }

    @Test
    void canCreateWithOwnIrisPipelineCurrent() throws Exception {
        other.setLevel(nether);
        Iris.preparePipeline(Level.NETHER);
        mods("iris");
        IrisApi.getInstance().shaderPackInUse = true;
        assertTrue(voxy.canCreateNow(other));
        Iris.preparePipeline(Level.END);
        assertFalse(voxy.canCreateNow(other));
    }

    @Test
    void guardDefersCreationToMainRenderer() {
        creatingClientWorld = true;
        h(main).voxy$createRenderer();
        h(other).voxy$createRenderer();
        creatingClientWorld = false;
        assertNull(h(other).voxy$getRenderSystem());
        assertNotNull(h(main).voxy$getRenderSystem());
    }

    @Test
    void guardHidesRenderSystem() {
        voxy.createRendererNow(main);
        voxy.createRendererNow(other);
        worldSwitched = true;
        assertNull(h(main).voxy$getRenderSystem());
        worldSwitched = false;
        pushPortalLayer(portal());
        assertNull(h(other).voxy$getRenderSystem());
        assertNotNull(h(main).voxy$getRenderSystem());
        IPConfig.getConfig().voxyLodsInPortalViews = false;
        assertNull(h(main).voxy$getRenderSystem());
    }

    @Test
    void viewportPerPortalAndLayer() {
        ViewportSelector<Viewport<?>> selector = new ViewportSelector<>(Viewport::new);
        RenderStates.frameIndex = 1000;
        pushPortalLayer(portal());
        Viewport<?> outer = selector.getViewport();
        pushPortalLayer(portal());
        Viewport<?> inner = selector.getViewport();
        popPortalLayer();
        assertSame(outer, selector.getViewport());
        RenderStates.frameIndex = 1300;
        selector.getViewport();
        assertFalse(inner.deleted);
        RenderStates.frameIndex = 1421;
        selector.getViewport();
        assertTrue(inner.deleted && !outer.deleted);
        selector.free();
        assertTrue(outer.deleted);
    }

    @Test
    void mixinAudit() throws Exception {
        MixinEnvironment.getCurrentEnvironment().audit();
        Object processor = field(MixinEnvironment.getCurrentEnvironment().getActiveTransformer(), "processor");
        for (Object config : (List<?>) field(processor, "configs")) {
            List<?> mixins = (List<?>) field(config, "mixins");
            assertEquals(((List<?>) field(config, "mixinClasses")).size(), mixins.size());
            for (Object m : mixins) {
                assertTrue(ClassInfo.forName(((IMixinInfo) m).getClassName()).getAppliedMixins().contains(m), m.toString());
            }
        }
    }
}
