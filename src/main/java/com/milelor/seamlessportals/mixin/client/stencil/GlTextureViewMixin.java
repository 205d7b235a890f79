/*
 * Runs when the game finishes creating a framebuffer for a texture view and, if a depth texture id
 * was passed in, binds that same texture to the returned framebuffer at the combined depth-stencil
 * attachment point.
 */
package com.milelor.seamlessportals.mixin.client.stencil;

import com.mojang.blaze3d.opengl.DirectStateAccess;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fixes depth-stencil attachment in {@code GlTextureView.createFbo()}.
 *
 * <p>After the framebuffer is created, the depth texture is attached again at
 * {@code GL_DEPTH_STENCIL_ATTACHMENT} (33306) so both the depth and the stencil
 * planes are bound.
 *
 * <p>Uses {@link ARBDirectStateAccess#glNamedFramebufferTexture} to attach the
 * texture directly to the returned framebuffer object.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlTextureView")
public class GlTextureViewMixin {

    @Inject(
            method = "createFbo(Lcom/mojang/blaze3d/opengl/DirectStateAccess;I)I",
            at = @At("RETURN")
    )
    private void neoportals$fixDepthStencilAttachment(
            DirectStateAccess dsa,
            int depthId,
            CallbackInfoReturnable<Integer> cir
    ) {
        // A depth id of zero means no depth texture was supplied, so the framebuffer is left
        // exactly as the original method built it.
        if (depthId != 0) {
            int fbo = cir.getReturnValue();
            // The final argument picks mip level 0, and the direct-state-access call targets the
            // framebuffer by name, so no framebuffer has to be bound first.
            ARBDirectStateAccess.glNamedFramebufferTexture(
                    fbo, GL30.GL_DEPTH_STENCIL_ATTACHMENT, depthId, 0);
        }
    }
}
