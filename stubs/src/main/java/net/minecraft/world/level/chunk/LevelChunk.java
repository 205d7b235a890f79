// Stand-in for Minecraft's LevelChunk: the non-air blocks of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos p) {
        return blocks.getOrDefault(p, Blocks.AIR.defaultBlockState());
    }

    /**
     * Always returns the old state, air if none; Minecraft's returns null when nothing changed.
     */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        BlockState old = state.isAir() ? blocks.remove(p) : blocks.put(p, state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }
}
