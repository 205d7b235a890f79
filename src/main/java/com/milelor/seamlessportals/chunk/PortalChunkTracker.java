/*
 * Each server tick, this walks the square of chunk columns within view distance of every player.
 * It passes each loaded chunk to PortalDetector.detect when the chunk first comes into view, and
 * again on every twentieth tick. The set of followed chunks is rebuilt from scratch each tick, so
 * a chunk that leaves every player's range is scanned again when it returns.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.portal.PortalDetector;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;

/**
 * Follows the loaded chunks around each player and hands their nether_portal blocks to {@link PortalDetector}:
 * a chunk when it comes into view, and every followed chunk once a second.
 */
public class PortalChunkTracker {
    /**
     * Holds one "dimension x z" key for each loaded chunk that was in some player's range last
     * tick.
     */
    private final Set<String> followed = new HashSet<>();

    public void tick(MinecraftServer server) {
        Set<String> now = new HashSet<>();
        int r = ServerChunkCache.VIEW_DISTANCE;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var level = player.level();
            // The shift turns block coordinates into chunk coordinates and rounds down, so block x
            // -1 falls in chunk -1.
            int px = player.blockPosition().getX() >> 4, pz = player.blockPosition().getZ() >> 4;
            for (int x = px - r; x <= px + r; x++) {
                for (int z = pz - r; z <= pz + r; z++) {
                    String key = level.dimension().identifier() + " " + x + " " + z;
                    // now.add fails for a chunk already counted this tick, so a chunk near two
                    // players is scanned once. Otherwise a chunk is scanned on ticks divisible by
                    // 20, or when its key was missing last tick.
                    if (level.hasChunk(x, z) && now.add(key) && (server.getTickCount() % 20 == 0 || !followed.contains(key))) {
                        PortalDetector.detect(level, new BlockPos(x << 4, 0, z << 4), new BlockPos(x << 4, 0, z << 4));
                    }
                }
            }
        }
        // Replacing the followed set keeps only chunks still in range, so an unloaded or abandoned
        // chunk counts as new again later.
        followed.clear();
        followed.addAll(now);
    }

    public void clear() {
        followed.clear();
    }
}
