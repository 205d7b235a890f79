/*
 * On the client, this first drains queued chunks so they cannot later overwrite this change. It
 * then sets the block in that dimension's cached level, if one exists, and marks the block's
 * section dirty only when setBlock reports a change.
 */
package com.milelor.seamlessportals.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** Client: sets a far-side block in its cached level, after the queued chunks (which would overwrite it). */
public final class RemoteBlockUpdater {

    public static void apply(String dimId, long packedPos, int blockStateId) {
        RemoteChunkManager.drainPending();
        var w = RemoteChunkManager.get(dimId);
        var pos = BlockPos.of(packedPos);
        if (w != null && w.level().setBlock(pos, Block.stateById(blockStateId), 3)) w.markDirty(pos);
    }
}
