// Stand-in for Voxy's GL framebuffer wrapper: a real framebuffer object, textures attached by DSA.
package me.cortex.voxy.client.core.gl;

import org.lwjgl.opengl.GL45C;

public class GlFramebuffer {
    public final int id = GL45C.glCreateFramebuffers();

    public GlFramebuffer bind(int attachment, int texture) {
        GL45C.glNamedFramebufferTexture(id, attachment, texture, 0);
        return this;
    }
}
