// Stand-in for Sodium's LevelRenderer interface: the Sodium renderer behind a LevelRenderer.
package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

public interface WorldRendererExtended {
    SodiumWorldRenderer sodium$getWorldRenderer();
}
