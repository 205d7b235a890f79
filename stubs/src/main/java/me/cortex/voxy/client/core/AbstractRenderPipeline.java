// Stand-in for Voxy's render pipeline: binds the game's depth texture into its own framebuffer,
// then blits the LOD depth back with the stencil test off.
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.gl.GlFramebuffer;

import org.lwjgl.opengl.*;

public class AbstractRenderPipeline {
    public final GlFramebuffer fb = new GlFramebuffer();

    public void runPipeline(int sourceDepthTexture) {
        fb.bind(GL30C.GL_DEPTH_ATTACHMENT, sourceDepthTexture);
    }

    public void transformBlitDepth() {
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
    }
}
