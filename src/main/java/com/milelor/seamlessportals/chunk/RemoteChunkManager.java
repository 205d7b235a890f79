/*
 * This is the client-side store of far-side dimensions. handleChunkData queues incoming chunk
 * data, and drainPending later writes it into a per-dimension cached level that getOrCreate builds
 * on demand. Every change records a dirty section for the renderer to consume. An unload removes
 * both the queued data and the cached chunk.
 */
package com.milelor.seamlessportals.chunk;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import velretix.imm_ptl.core.ClientWorldLoader;

/** Client: far-side chunks, queued, then applied on the client tick to a cached level per dimension. */
public final class RemoteChunkManager {

    /** dirty: sections changed since the renderer was last fed. */
    public record CachedWorld(ClientLevel level, LevelRenderer renderer, Set<BlockPos> dirty) {
        void markDirty(BlockPos p) {
            // Stores section coordinates rather than block coordinates: block (33, 70, -1) becomes
            // section (2, 4, -1) because the shift rounds toward negative infinity.
            dirty.add(new BlockPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4));
        }
    }

    private record Key(ResourceKey<Level> dim, int x, int z) {}

    /**
     * Maps each dimension to one cached level and renderer, kept in creation order.
     */
    private static final Map<ResourceKey<Level>, CachedWorld> CACHED = new LinkedHashMap<>();
    /**
     * Keyed by dimension and chunk, so a second payload for the same chunk before a drain replaces
     * the first, and only the newest data is applied.
     */
    private static final Map<Key, byte[]> PENDING = new LinkedHashMap<>();

    public static ResourceKey<Level> dimension(String id) { return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)); }
    public static Map<ResourceKey<Level>, CachedWorld> cachedWorlds() { return CACHED; }
    public static CachedWorld get(String dimId) { return CACHED.get(dimension(dimId)); }

    public static CachedWorld getOrCreate(ResourceKey<Level> dim) {
        return CACHED.computeIfAbsent(dim, d -> {
            // The flag is raised only while the level and its renderer are built, and is lowered
            // before the new world is returned.
            ClientWorldLoader.creatingClientWorld = true;
            var w = new CachedWorld(new ClientLevel(d), new LevelRenderer(), new HashSet<>());
            w.renderer().setLevel(w.level());
            ClientWorldLoader.creatingClientWorld = false;
            return w;
        });
    }

    /**
     * Data is only queued here; nothing reaches the cached level until drainPending runs.
     */
    public static void handleChunkData(String dimId, int x, int z, byte[] data) { PENDING.put(new Key(dimension(dimId), x, z), data); }

    public static void handleChunkUnload(String dimId, int x, int z) {
        // Removing the queued entry stops a later drain from bringing back a chunk that was just
        // unloaded.
        PENDING.remove(new Key(dimension(dimId), x, z));
        var w = get(dimId);
        if (w != null) w.level().dropChunk(x, z);
    }

    /** A queued chunk replaces what its cached level held there. */
    public static void drainPending() {
        PENDING.forEach((k, data) -> {
            var w = getOrCreate(k.dim());
            var level = w.level();
            // Marks every block of the old chunk dirty before dropping it, so sections that end up
            // empty are redrawn too.
            level.getChunk(k.x(), k.z()).getBlocks().keySet().forEach(w::markDirty);
            level.dropChunk(k.x(), k.z());
            // Calls getChunk again after the drop, so the chunk exists before the queued blocks
            // are written into it.
            level.getChunk(k.x(), k.z());
            var in = ByteBuffer.wrap(data);
            // Reads the layout written by SeamlessChunkDataSync: an int count, then for each block
            // an 8-byte packed position and a 4-byte state id. A count of 0 leaves the chunk
            // empty.
            for (int n = in.getInt(); n > 0; n--) {
                var p = BlockPos.of(in.getLong());
                level.setBlock(p, Block.stateById(in.getInt()), 3);
                w.markDirty(p);
            }
        });
        // The map is cleared once after the walk, since forEach cannot remove from the map it
        // iterates.
        PENDING.clear();
    }

    /**
     * Gives a one-line summary: the number of cached dimensions and their ids, the total chunks
     * across cached levels, and the number of queued chunks.
     */
    public static String getDebugStats() {
        return "Cached dimensions: " + CACHED.size() + " " + CACHED.keySet().stream().map(ResourceKey::identifier).toList()
                + ", chunks: " + CACHED.values().stream().mapToInt(w -> w.level().getChunkCount()).sum() + ", pending: " + PENDING.size();
    }
}
