// Stand-in for Minecraft's light engine: changed blocks wait here until the light updates run.
package net.minecraft.world.level.lighting;

import java.util.*;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    private final Set<BlockPos> pending = new LinkedHashSet<>();

    public void checkBlock(BlockPos pos) {
        pending.add(pos);
    }

    public boolean hasLightWork() {
        return !pending.isEmpty();
    }

    /**
     * Just clears the queue; Minecraft's computes light.
     */
    public int runLightUpdates() {
        int n = pending.size();
        pending.clear();
        return n;
    }
}
