// Stand-in for Minecraft's Block: one default state, numbered in registration order.
package net.minecraft.world.level.block;

import java.util.*;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();
    private final String id;
    private final BlockState defaultState;

    public Block(String id) {
        this.id = id;
        this.defaultState = new BlockState(this);
        // One state per block, so ids count blocks; Minecraft gives every state its own id.
        STATES.add(defaultState);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public static int getId(BlockState state) {
        return STATES.indexOf(state);
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
