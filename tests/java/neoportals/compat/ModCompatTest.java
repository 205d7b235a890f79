package neoportals.compat;

import static org.junit.jupiter.api.Assertions.*;
import static velretix.imm_ptl.core.render.context_management.PortalRendering.*;

import com.milelor.seamlessportals.compat.*;
import dev.tr7zw.entityculling.versionless.EntityCullingVersionlessBase;
import java.lang.reflect.Field;
import java.util.*;
import neoportals.HostTest;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.*;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;

class ModCompatTest extends HostTest {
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

    @AfterEach
    void none() throws Exception {
        mods();
        IrisApi.getInstance().shaderPackInUse = false;
    }

    @Test
    void flagsAndCommands() throws Exception {
        assertTrue(run("/neoportals compat").contains("✘ Sodium (not loaded)"));
        mods("embeddium", "entityculling", "oculus");
        assertTrue(ModCompat.isSodiumLoaded() && ModCompat.isEntityCullingLoaded() && !ModCompat.isCreateLoaded());
        assertTrue(run("/neoportals compat").contains("✔ Sodium"));
        assertTrue(run("/neoportals status").contains("Sodium EntityCulling Iris"));
    }

    @Test
    void irisShaderState() throws Exception {
        IrisApi.getInstance().shaderPackInUse = true;
        assertFalse(IrisCompat.isShadersActive() || IrisInterface.invoker.isShaders());
        mods("iris");
        assertTrue(IrisCompat.isShadersActive() && IrisInterface.invoker.isShaders());
        IrisApi.getInstance().shaderPackInUse = false;
        assertFalse(IrisInterface.invoker.isShaders());
    }

    @Test
    void entityCullingOffWhilePortalsRender() throws Exception {
        pushPortalLayer(VoxyCompatTest.portal());
        assertTrue(EntityCullingVersionlessBase.enabled);
        popPortalLayer();
        mods("entityculling");
        pushPortalLayer(VoxyCompatTest.portal());
        pushPortalLayer(VoxyCompatTest.portal());
        popPortalLayer();
        assertFalse(EntityCullingVersionlessBase.enabled);
        popPortalLayer();
        assertTrue(EntityCullingVersionlessBase.enabled);
    }

    @Test
    void sodiumMarkDirty() throws Exception {
        LevelRenderer r = new LevelRenderer();
        SodiumCompat.markDirty(r, 1, 2, 3);
        assertFalse(SodiumCompat.hasSodiumRenderer(r));
        mods("sodium");
        SodiumCompat.markDirty(r, 1, 2, 3);
        assertEquals(List.of(new BlockPos(1, 2, 3)), r.sodium$getWorldRenderer().rebuilds);
    }
}
