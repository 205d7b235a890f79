// Stand-in for Minecraft's DirectStateAccess: framebuffer calls through GL 4.5 direct state access.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.*;

public class DirectStateAccess {
    public int createFrameBufferObject() {
        return GL45C.glCreateFramebuffers();
    }

    public void bindFrameBufferTextures(int fbo, int color, int depth) {
        GL45C.glNamedFramebufferTexture(fbo, GL30C.GL_COLOR_ATTACHMENT0, color, 0);
        GL45C.glNamedFramebufferTexture(fbo, GL30C.GL_DEPTH_ATTACHMENT, depth, 0);
    }
}
