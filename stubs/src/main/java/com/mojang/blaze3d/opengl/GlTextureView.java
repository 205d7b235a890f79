// Stand-in for Minecraft's GlTextureView: a colour texture's view, which makes its framebuffers.
package com.mojang.blaze3d.opengl;

public class GlTextureView {
    private final int texture;

    public GlTextureView(int texture) {
        this.texture = texture;
    }

    public int createFbo(DirectStateAccess dsa, int depthId) {
        int fbo = dsa.createFrameBufferObject();
        dsa.bindFrameBufferTextures(fbo, texture, depthId);
        return fbo;
    }
}
