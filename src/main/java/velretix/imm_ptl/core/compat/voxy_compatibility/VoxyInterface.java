package velretix.imm_ptl.core.compat.voxy_compatibility;

import com.mojang.logging.LogUtils;
import com.milelor.seamlessportals.mixin.client.LevelExtractorAccessor;

import java.util.ArrayList;
import java.util.List;

import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.VoxyRenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.render.SecondaryWorldRenderCore;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

// Compat surface between IP and Voxy. Without Voxy, invoker stays a no-op Invoker;
// OnVoxyPresent is the implementation used when Voxy is present.
@Environment(EnvType.CLIENT)
public class VoxyInterface {
    private static final Logger LOGGER = LogUtils.getLogger();

    // no-op behaviour for when Voxy is absent
    public static class Invoker {
        public boolean isVoxyPresent() {
            return false;
        }

        public void onPlayerDimensionChangePromoted(
            LevelRenderer promotedRenderer, ClientLevel toWorld, LevelRenderer demotedRenderer
        ) {}

        // whether this renderer currently holds a (non-null) Voxy render system
        public boolean hasRenderSystem(LevelRenderer renderer) {
            return false;
        }

        // debug text lines for the renderer's LOD system
        public List<String> debugInfo(LevelRenderer renderer) {
            return List.of();
        }

        // creates the renderer's LOD render system immediately
        public void createRendererNow(LevelRenderer renderer) {
        }

        // whether a LOD render system may be created for this renderer right now
        public boolean canCreateNow(LevelRenderer renderer) {
            // Without Voxy, creation is never held back for lack of permission.
            return true;
        }
    }

    /**
     * Starts as the no-op Invoker; every caller goes through whichever instance is stored here.
     */
    public static Invoker invoker = new Invoker();

    // true while a sanctioned render-system creation is in progress; creation
    // requested outside of it may be deferred
    public static boolean creatingNow = false;

    // whether the renderer is the one the level extractor reports;
    // levelExtractor may be null
    public static boolean isMainRenderer(LevelRenderer renderer) {
        Minecraft client = Minecraft.getInstance();
        // A null renderer or a missing level extractor counts as not main.
        return renderer != null && client.levelExtractor != null
            && ((LevelExtractorAccessor) client.levelExtractor).seamlessportals$getLevelRenderer() == renderer;
    }

    // any context in which a render system must not be created: world (re)creation,
    // a world switch, portal rendering or destination extraction
    public static boolean isSecondaryContext() {
        return ClientWorldLoader.getIsCreatingClientWorld()
            || ClientWorldLoader.getIsWorldSwitched()
            || PortalRendering.isRendering()
            || SecondaryWorldRenderCore.isDestExtracting;
    }

    // LODs in portal views, unless disabled by the
    // `seamlessportals.disableVoxyPortalLods` system property or the config
    public static boolean isPortalLodsEnabled() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; this
        // check overrides the config.
        if (Boolean.getBoolean("seamlessportals.disableVoxyPortalLods")) {
            return false;
        }
        IPConfig config = IPConfig.getConfig();
        // A missing config counts as enabled.
        return config == null || config.voxyLodsInPortalViews;
    }

    // a portal rendering pass that draws LODs
    public static boolean isPortalLodPass() {
        return PortalRendering.isRendering() && isPortalLodsEnabled();
    }

    // a portal LOD pass without shaders, whose LOD composite is bounded by the
    // portal's stencil
    public static boolean isStencilBoundedLodPass() {
        // With shaders active, the LOD composite is not bounded by the stencil.
        return isPortalLodPass() && !IrisInterface.invoker.isShaders();
    }

    // a portal LOD pass on the main renderer
    public static boolean isSameDimLodPass() {
        // This tests Minecraft's current levelRenderer, not any renderer passed in.
        return isPortalLodPass() && isMainRenderer(Minecraft.getInstance().levelRenderer);
    }

    // whether voxy$getRenderSystem should report null for this renderer:
    //  - during portal rendering, unless portal LODs are enabled and this is the
    //    current renderer;
    //  - otherwise during world (re)creation, a world switch or destination extraction
    public static boolean shouldHideRenderSystem(LevelRenderer self) {
        if (PortalRendering.isRendering()) {
            // During portal rendering, the world-creation, world-switch and extraction flags are
            // not consulted.
            return !isPortalLodsEnabled() || self != Minecraft.getInstance().levelRenderer;
        }
        return ClientWorldLoader.getIsCreatingClientWorld()
            || ClientWorldLoader.getIsWorldSwitched()
            || SecondaryWorldRenderCore.isDestExtracting;
    }

    // live implementation: Voxy is present
    public static class OnVoxyPresent extends Invoker {
        @Override
        public boolean isVoxyPresent() {
            return true;
        }

        // binds the promoted renderer's LOD world to the new dimension and makes sure
        // it has a render system; the demoted renderer's system is shut down only
        // when portal LODs are disabled
        @Override
        public void onPlayerDimensionChangePromoted(
            LevelRenderer promotedRenderer, ClientLevel toWorld, LevelRenderer demotedRenderer
        ) {
            // The promoted and demoted renderers are the same, so there is nothing to move.
            if (promotedRenderer == demotedRenderer) {
                return;
            }
            IVoxyRenderSystemHolder demoted = (IVoxyRenderSystemHolder) demotedRenderer;
            IVoxyRenderSystemHolder promoted = (IVoxyRenderSystemHolder) promotedRenderer;
            // With portal LODs enabled, the demoted renderer keeps its own system.
            if (!isPortalLodsEnabled()) {
                try {
                    demoted.voxy$shutdownRenderer();
                } catch (Throwable t) {
                    LOGGER.error("[Voxy compat] shutting down the demoted renderer's LOD system failed", t);
                }
            }
            try {
                // The world is set before any creation, so a new system starts on the new
                // dimension.
                promoted.voxy$setWorld(toWorld);
                if (promoted.voxy$getRenderSystem() == null) {
                    if (canCreateNow(promotedRenderer)) {
                        createRendererNow(promotedRenderer);
                    } else {
                        // can't create yet; the creation guard defers it until allowed
                        promoted.voxy$createRenderer();
                    }
                }
                LOGGER.info("[Voxy compat] LOD render system moved to the promoted {} renderer (present={}, demoted keeps its own={})",
                    toWorld.dimension().identifier(), promoted.voxy$getRenderSystem() != null,
                    demoted.voxy$getRenderSystem() != null);
            } catch (Throwable t) {
                LOGGER.error("[Voxy compat] creating the promoted renderer's LOD system failed; no LODs until the next renderer reload", t);
            }
        }

        @Override
        public boolean hasRenderSystem(LevelRenderer renderer) {
            return renderer != null && ((IVoxyRenderSystemHolder) renderer).voxy$getRenderSystem() != null;
        }

        // without shaders creating is always allowed; with shaders only when the
        // renderer's own Iris pipeline is the current one
        @Override
        public boolean canCreateNow(LevelRenderer renderer) {
            // The no-shader check comes first, so Iris pipelines are queried only when shaders are
            // on.
            if (!IrisInterface.invoker.isShaders()) {
                return true;
            }
            Object own = IrisInterface.invoker.getPipeline(renderer);
            // A renderer with no pipeline of its own may never create while shaders are on.
            return own != null && own == IrisInterface.invoker.getCurrentPipeline();
        }

        // a plain voxy$createRenderer() if none exists yet, marked with `creatingNow`
        // so the creation guard lets it through
        @Override
        public void createRendererNow(LevelRenderer renderer) {
            IVoxyRenderSystemHolder holder = (IVoxyRenderSystemHolder) renderer;
            // The previous value is saved and restored in finally. A nested call therefore leaves
            // the outer value intact, and creatingNow never stays true after a throw.
            boolean saved = creatingNow;
            creatingNow = true;
            try {
                // When a system already exists, nothing is created and nothing is logged.
                if (holder.voxy$getRenderSystem() == null) {
                    holder.voxy$createRenderer();
                    Minecraft client = Minecraft.getInstance();
                    LOGGER.info("[Voxy compat] LOD render system created for the {} renderer{} (present={})",
                        client.level == null ? "?" : client.level.dimension().identifier(),
                        PortalRendering.isRendering() ? " inside its first portal pass" : "",
                        holder.voxy$getRenderSystem() != null);
                }
            } catch (Throwable t) {
                // keep a Voxy-side creation failure from propagating to the caller
                LOGGER.error("[Voxy compat] LOD render system creation failed; no LODs for that renderer until the next renderer reload", t);
            } finally {
                creatingNow = saved;
            }
        }

        @Override
        public List<String> debugInfo(LevelRenderer renderer) {
            if (renderer == null) {
                return List.of();
            }
            VoxyRenderSystem system = ((IVoxyRenderSystemHolder) renderer).voxy$getRenderSystem();
            if (system == null) {
                return List.of();
            }
            List<String> lines = new ArrayList<>();
            try {
                // Voxy appends its lines to the list passed in.
                system.addDebugInfo(lines);
            } catch (Throwable t) {
                // never let a Voxy debug failure break the debug output
                lines.add("debugInfo failed: " + t);
            }
            return lines;
        }
    }
}
