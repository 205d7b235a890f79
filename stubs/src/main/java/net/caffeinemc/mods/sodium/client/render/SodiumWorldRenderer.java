// Stand-in for Sodium's world renderer: records the sections it was asked to rebuild.
package net.caffeinemc.mods.sodium.client.render;

import java.util.*;

import net.minecraft.core.BlockPos;

public class SodiumWorldRenderer {
    public final List<BlockPos> rebuilds = new ArrayList<>();

    public void scheduleRebuildForChunk(int x, int y, int z, boolean important) {
        // Only records the section and ignores important, whereas Sodium marks the section for an
        // actual rebuild.
        rebuilds.add(new BlockPos(x, y, z));
    }
}
