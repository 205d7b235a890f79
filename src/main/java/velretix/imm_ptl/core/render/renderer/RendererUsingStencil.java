/*
 * Only the stencil function and operation are set, so the stencil test must already be enabled;
 * the 0xFF mask compares all eight bits, giving layers 0 to 255.
 */
package velretix.imm_ptl.core.render.renderer;

import org.lwjgl.opengl.GL11;

public class RendererUsingStencil {
    // passes only where the stencil holds the layer, leaving it unchanged
    public static void setStencilLimitation(int layer) {
        GL11.glStencilFunc(GL11.GL_EQUAL, layer, 0xFF);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
    }
}
