package velretix.imm_ptl.core.compat.mixin.voxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.util.IrisUtil;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

// Gives every portal rendering context (portal + nesting layer) its own pooled
// Voxy viewport, created lazily on that context's first LOD render. Viewports
// unused for a while are evicted, and all of them are deleted when the selector
// frees.
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.rendering.ViewportSelector", remap = false)
public abstract class MixinVoxyViewportSelector_PortalViewports {
    /**
     * Voxy's factory for new viewports; each portal context gets its own instance from it.
     */
    @Shadow
    @Final
    private Supplier<?> creator;

    @Unique
    private final Map<String, Viewport<?>> ip_portalViewports = new HashMap<>();
    // per-key last-used frame index, for eviction
    @Unique
    private final Map<String, Integer> ip_portalViewportLastUsed = new HashMap<>();
    // last frame index eviction ran at
    @Unique
    private int ip_lastPruneFrame = Integer.MIN_VALUE;

    @Inject(method = "getViewport", at = @At("HEAD"), cancellable = true)
    private void ip_portalViewport(CallbackInfoReturnable cir) {
        // Outside portal LOD passes, and during the Iris shadow pass, Voxy's own viewport
        // selection runs.
        if (!VoxyInterface.isPortalLodPass() || IrisUtil.irisShadowActive()) {
            return;
        }
        // one viewport per rendering portal and portal layer
        String key = String.valueOf(PortalRendering.getRenderingPortal().getPortalId()) + "#"
            + PortalRendering.getPortalLayer();
        int frame = RenderStates.frameIndex;
        // For example, the key "<uuid>#2" is the same portal rendered at nesting layer 2, distinct
        // from its "#1" view.
        Viewport<?> viewport = ip_portalViewports.get(key);
        if (viewport == null) {
            viewport = (Viewport<?>) creator.get();
            ip_portalViewports.put(key, viewport);
        }
        // The timestamp is written before eviction, so the viewport about to be returned always
        // has an age of 0 and is never deleted here.
        ip_portalViewportLastUsed.put(key, frame);
        // every 120 frames, delete viewports unused for more than 300 frames
        if ((long) frame - ip_lastPruneFrame > 120) {
            ip_lastPruneFrame = frame;
            Iterator<Map.Entry<String, Integer>> it =
                ip_portalViewportLastUsed.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> e = it.next();
                // For example, a viewport last used at frame 1000 is deleted by the first prune
                // that runs at frame 1301 or later.
                if (frame - e.getValue() > 300) {
                    Viewport<?> v = ip_portalViewports.remove(e.getKey());
                    if (v != null) {
                        v.delete();
                    }
                    // Both maps are kept in step: the GL viewport is deleted and its timestamp
                    // entry is dropped together.
                    it.remove();
                }
            }
        }
        cir.setReturnValue(viewport);
    }

    @Inject(method = "free", at = @At("TAIL"))
    private void ip_freePortalViewports(CallbackInfo ci) {
        // This runs after Voxy's own free. Clearing both maps means a later getViewport creates
        // fresh viewports instead of returning deleted ones.
        for (Viewport<?> viewport : ip_portalViewports.values()) {
            viewport.delete();
        }
        ip_portalViewports.clear();
        ip_portalViewportLastUsed.clear();
    }
}
