package com.milelor.seamlessportals.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** Client: applies a far-side block change to the cached level of its dimension. */
public final class RemoteBlockUpdater {

    /** Sets the block when its dimension is cached, after any queued chunks so they do not overwrite it. */
    public static void apply(String dimId, long packedPos, int blockStateId) {
        RemoteChunkManager.drainPending();
        RemoteChunkManager.CachedWorld w = RemoteChunkManager.cachedWorlds().get(RemoteChunkManager.dimension(dimId));
        if (w == null) return;
        ClientLevel level = w.level();
        BlockPos pos = BlockPos.of(packedPos);
        if (level.setBlock(pos, Block.stateById(blockStateId), 3)) RemoteChunkManager.markDirty(level, pos);
    }
}
