// Stand-in for Voxy's render system: the LOD world it draws and its render-distance tracker; the
// opaque pass recentres the tracker and, as Voxy does, ends with the stencil test off.
package me.cortex.voxy.client.core;

import java.util.List;

import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;

import net.minecraft.client.multiplayer.ClientLevel;

import org.lwjgl.opengl.GL11C;

public class VoxyRenderSystem {
    public final ClientLevel world;
    public final RenderDistanceTracker renderDistanceTracker = new RenderDistanceTracker();

    public VoxyRenderSystem(ClientLevel world) {
        this.world = world;
    }

    public void addDebugInfo(List<String> lines) {
        lines.add("[Voxy] LODs of " + (world == null ? "no world" : world.dimension().identifier()));
    }

    public void renderOpaque(double cameraX, double cameraZ) {
        renderDistanceTracker.setCenterAndProcess(cameraX, cameraZ);
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
    }
}
