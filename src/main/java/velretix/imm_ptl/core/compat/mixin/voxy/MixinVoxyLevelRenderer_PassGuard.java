package velretix.imm_ptl.core.compat.mixin.voxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;

// Voxy hangs a render system off each LevelRenderer; voxy$getRenderSystem() and
// voxy$createRenderer() are the per-renderer operations. This mixin:
//  - defers render-system creation out of secondary contexts (world creation,
//    world switch, portal rendering, destination extraction) and while creation
//    isn't allowed yet (canCreateNow), completing it later on the current renderer;
//  - gates voxy$getRenderSystem(): it returns null whenever
//    VoxyInterface.shouldHideRenderSystem says so.
@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class MixinVoxyLevelRenderer_PassGuard {
    /**
     * Per-renderer flag, set when a creation request was cancelled and cleared once creation
     * completes or is let through.
     */
    @Unique
    private boolean ip_voxyPendingCreate = false;

    @Inject(method = "voxy$getRenderSystem", at = @At("HEAD"), cancellable = true, remap = false)
    private void ip_voxyGateRenderSystem(CallbackInfoReturnable<?> cir) {
        LevelRenderer self = (LevelRenderer) (Object) this;
        if (VoxyInterface.shouldHideRenderSystem(self)) {
            // Setting a return value cancels the original method, so Voxy's own lookup never runs.
            cir.setReturnValue(null);
            return;
        }
        // only the current renderer may create; complete any deferred creation
        if (ip_voxyPendingCreate && !VoxyInterface.creatingNow
            && self == Minecraft.getInstance().levelRenderer
            && VoxyInterface.invoker.canCreateNow(self)) {
            // The flag is cleared before creating because createRendererNow calls
            // voxy$getRenderSystem again; with the flag cleared and creatingNow set, that nested
            // call cannot re-enter this branch.
            ip_voxyPendingCreate = false;
            VoxyInterface.invoker.createRendererNow(self);
        }
    }

    @Inject(method = "voxy$createRenderer", at = @At("HEAD"), cancellable = true, remap = false)
    private void ip_voxyDeferCreation(CallbackInfo ci) {
        LevelRenderer self = (LevelRenderer) (Object) this;
        // creation through the invoker (creatingNow) is always allowed
        if (!VoxyInterface.creatingNow
            && (VoxyInterface.isSecondaryContext() || !VoxyInterface.invoker.canCreateNow(self))) {
            // The cancel stops Voxy's creation, and the flag makes a later voxy$getRenderSystem on
            // the current renderer retry it.
            ip_voxyPendingCreate = true;
            ci.cancel();
            return;
        }
        ip_voxyPendingCreate = false;
    }
}
