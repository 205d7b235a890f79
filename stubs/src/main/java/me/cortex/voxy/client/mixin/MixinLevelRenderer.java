// Stand-in for Voxy's LevelRenderer mixin: hangs a VoxyRenderSystem, made for the world set, off each LevelRenderer.
package me.cortex.voxy.client.mixin;

import me.cortex.voxy.client.core.*;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.*;

@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer implements IVoxyRenderSystemHolder {
    @Unique
    private VoxyRenderSystem renderer;
    @Unique
    private ClientLevel world;

    @Override
    public VoxyRenderSystem voxy$getRenderSystem() {
        return renderer;
    }

    @Override
    public void voxy$createRenderer() {
        if (renderer == null) {
            renderer = new VoxyRenderSystem(world);
        }
    }

    @Override
    public void voxy$setWorld(ClientLevel level) {
        world = level;
    }

    @Override
    public void voxy$shutdownRenderer() {
        renderer = null;
    }
}
