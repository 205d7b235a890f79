package velretix.imm_ptl.core.compat.mixin.voxy;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;

import me.cortex.voxy.client.core.gl.GlFramebuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;

// Adjusts Voxy's render pipeline for portal rendering:
//   1. when the depth texture bound as GL_DEPTH_ATTACHMENT is a depth-stencil
//      texture, attach it as GL_DEPTH_STENCIL_ATTACHMENT instead;
//   2. in a stencil-bounded portal LOD pass, keep the stencil test enabled in
//      transformBlitDepth and limit it to the current portal layer, so the LOD
//      composite stays inside the portal's aperture.
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.AbstractRenderPipeline", remap = false)
public abstract class MixinVoxyAbstractRenderPipeline_StencilBound {
    /**
     * Only these two packed depth-stencil internal formats count as depth-stencil; any other
     * format keeps the plain depth attachment.
     */
    private static final int GL_TEXTURE_INTERNAL_FORMAT = 0x1003;
    private static final int GL_DEPTH24_STENCIL8 = 0x88F0;
    private static final int GL_DEPTH32F_STENCIL8 = 0x8CAD;

    // plain map, cleared once it grows past 64 entries
    @Unique
    private static final Int2BooleanOpenHashMap ip_depthStencilById = new Int2BooleanOpenHashMap();

    // cached by GL texture id so the glGetTextureLevelParameteri query is
    // not repeated for every call
    @Unique
    private static boolean ip_isDepthStencil(int texture) {
        // A cache hit skips the GL query entirely, so each texture id is queried at most once
        // between clears.
        if (ip_depthStencilById.containsKey(texture)) {
            return ip_depthStencilById.get(texture);
        }
        int format = GL45C.glGetTextureLevelParameteri(
            texture, 0, GL_TEXTURE_INTERNAL_FORMAT
        );
        boolean depthStencil =
            format == GL_DEPTH24_STENCIL8 || format == GL_DEPTH32F_STENCIL8;
        // The size check runs before the put, so at 65 entries the next miss empties the map and
        // it never holds more than 65.
        if (ip_depthStencilById.size() > 64) {
            ip_depthStencilById.clear();
        }
        ip_depthStencilById.put(texture, depthStencil);
        return depthStencil;
    }

    /**
     * Only the first GlFramebuffer.bind(int, int) call in runPipeline is redirected; later binds
     * run unchanged.
     */
    @Redirect(
        method = "runPipeline",
        at = @At(
            value = "INVOKE",
            target = "Lme/cortex/voxy/client/core/gl/GlFramebuffer;bind(II)Lme/cortex/voxy/client/core/gl/GlFramebuffer;",
            ordinal = 0
        )
    )
    private GlFramebuffer ip_bindDepthWithStencil(
        GlFramebuffer framebuffer, int attachment, int texture
    ) {
        if (attachment == GL30.GL_DEPTH_ATTACHMENT && ip_isDepthStencil(texture)) {
            // Attaching as depth-stencil lets the stencil test in this framebuffer read the
            // texture's stencil bits.
            return framebuffer.bind(GL30.GL_DEPTH_STENCIL_ATTACHMENT, texture);
        }
        return framebuffer.bind(attachment, texture);
    }

    @Redirect(
        method = "transformBlitDepth",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11C;glDisable(I)V",
            ordinal = 0
        )
    )
    private static void ip_boundCompositeToAperture(int cap) {
        // Only the first glDisable in transformBlitDepth is redirected; any other cap, or the
        // stencil test outside a stencil-bounded pass, is disabled exactly as before.
        if (cap == GL11.GL_STENCIL_TEST
            && VoxyInterface.isStencilBoundedLodPass()) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            // Enabling the test alone is not enough; the reference must match the current portal
            // layer.
            RendererUsingStencil
                .setStencilLimitation(
                    PortalRendering
                        .getPortalLayer()
                );
        } else {
            GL11C.glDisable(cap);
        }
    }
}
