package velretix.imm_ptl.core.compat.mixin.voxy;

import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;

// In portal LOD passes: the render distance tracker is not recentred during
// same-dimension passes, and after renderOpaque the portal's stencil limitation
// is restored for stencil-bounded passes.
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.VoxyRenderSystem", remap = false)
public abstract class MixinVoxyRenderSystem_PortalPass {
    /**
     * No ordinal is given, so every setCenterAndProcess call in renderOpaque passes through here.
     */
    @Redirect(
        method = "renderOpaque",
        at = @At(
            value = "INVOKE",
            target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;setCenterAndProcess(DD)Z"
        )
    )
    private boolean ip_noTrackerRecentreInSameDimPass(
        RenderDistanceTracker tracker, double x, double z
    ) {
        // A same-dimension pass uses the main renderer's tracker. Recentring it on the portal
        // camera would move the area the main view's LODs cover.
        if (VoxyInterface.isSameDimLodPass()) {
            return false;   // keep the tracker where the main pass left it
        }
        return tracker.setCenterAndProcess(x, z);
    }

    /**
     * RETURN runs on each normal exit of renderOpaque, so the stencil state is restored after Voxy
     * has changed it.
     */
    @Inject(method = "renderOpaque", at = @At("RETURN"))
    private void ip_rearmStencilLimitation(CallbackInfo ci) {
        // re-enable the stencil test and limit it to the current portal layer so
        // whatever renders after the LODs stays inside the portal's aperture
        if (VoxyInterface.isStencilBoundedLodPass()) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            RendererUsingStencil
                .setStencilLimitation(
                    PortalRendering
                        .getPortalLayer()
                );
        }
    }
}
