// Stand-in for Voxy's LevelRenderer interface: the render system it hangs off each LevelRenderer.
package me.cortex.voxy.client.core;

import net.minecraft.client.multiplayer.ClientLevel;

public interface IVoxyRenderSystemHolder {
    VoxyRenderSystem voxy$getRenderSystem();

    void voxy$createRenderer();

    void voxy$setWorld(ClientLevel level);

    void voxy$shutdownRenderer();
}
