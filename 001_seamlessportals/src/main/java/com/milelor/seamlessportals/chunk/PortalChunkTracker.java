package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.portal.PortalDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Follows the loaded chunks around each player and hands the nether_portal blocks found there to
 * {@link PortalDetector}: a chunk when it comes into view, and every followed chunk once a second.
 */
public class PortalChunkTracker {

    private static final int RESCAN_TICKS = 20;

    /** The chunks followed at the last tick, by dimension. */
    private final Map<ResourceKey<Level>, Set<Long>> followed = new HashMap<>();

    public void tick(MinecraftServer server) {
        boolean rescan = server.getTickCount() % RESCAN_TICKS == 0;
        Map<ResourceKey<Level>, Set<Long>> now = new HashMap<>();
        int r = ServerChunkCache.VIEW_DISTANCE;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.level();
            Set<Long> before = followed.getOrDefault(level.dimension(), Set.of());
            Set<Long> current = now.computeIfAbsent(level.dimension(), d -> new HashSet<>());
            List<BlockPos> blocks = new ArrayList<>();
            int px = player.blockPosition().getX() >> 4, pz = player.blockPosition().getZ() >> 4;
            for (int x = px - r; x <= px + r; x++) {
                for (int z = pz - r; z <= pz + r; z++) {
                    long key = ChunkPos.asLong(x, z);
                    if (level.hasChunk(x, z) && current.add(key) && (rescan || !before.contains(key))) {
                        level.getChunk(x, z).getBlocks().forEach((pos, state) -> {
                            if (state.is(Blocks.NETHER_PORTAL)) blocks.add(pos);
                        });
                    }
                }
            }
            if (!blocks.isEmpty()) PortalDetector.detect(level, blocks);
        }
        followed.clear();
        followed.putAll(now);
    }

    public void clear() {
        followed.clear();
    }
}
