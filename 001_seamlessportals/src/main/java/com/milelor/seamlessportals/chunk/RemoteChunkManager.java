package com.milelor.seamlessportals.chunk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import velretix.imm_ptl.core.ClientWorldLoader;

/** Client: far-side chunks from the server, queued and applied on the client tick into a cached level per dimension. */
public final class RemoteChunkManager {

    /** A far-side dimension's cached level and its own secondary renderer. */
    public record CachedWorld(ClientLevel level, LevelRenderer renderer) {}

    private record Key(ResourceKey<Level> dim, int x, int z) {}

    private static final Map<ResourceKey<Level>, CachedWorld> CACHED = new LinkedHashMap<>();
    private static final Map<Key, byte[]> PENDING = new LinkedHashMap<>();
    private static final Map<ClientLevel, Set<BlockPos>> DIRTY_SECTIONS = new WeakHashMap<>();

    public static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    /** The live map of cached far-side worlds. */
    public static Map<ResourceKey<Level>, CachedWorld> cachedWorlds() {
        return CACHED;
    }

    /** The dimension's cached world, made with its own renderer when missing. */
    public static CachedWorld getOrCreate(ResourceKey<Level> dim) {
        return CACHED.computeIfAbsent(dim, d -> {
            ClientWorldLoader.creatingClientWorld = true;
            ClientLevel level = new ClientLevel(d);
            LevelRenderer renderer = new LevelRenderer();
            renderer.setLevel(level);
            ClientWorldLoader.creatingClientWorld = false;
            return new CachedWorld(level, renderer);
        });
    }

    public static void handleChunkData(String dimId, int x, int z, byte[] data) {
        PENDING.put(new Key(dimension(dimId), x, z), data);
    }

    public static void handleChunkUnload(String dimId, int x, int z) {
        ResourceKey<Level> dim = dimension(dimId);
        PENDING.remove(new Key(dim, x, z));
        CachedWorld w = CACHED.get(dim);
        if (w != null) w.level().dropChunk(x, z);
    }

    /** Applies every queued chunk, replacing what its cached level held there. */
    public static void drainPending() {
        PENDING.forEach((k, data) -> {
            ClientLevel level = getOrCreate(k.dim()).level();
            for (BlockPos p : level.getChunk(k.x(), k.z()).getBlocks().keySet()) markDirty(level, p);
            level.dropChunk(k.x(), k.z());
            level.getChunk(k.x(), k.z());
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                for (int n = in.readInt(); n > 0; n--) {
                    BlockPos p = BlockPos.of(in.readLong());
                    level.setBlock(p, Block.stateById(in.readInt()), 3);
                    markDirty(level, p);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        PENDING.clear();
    }

    /** Remembers the section holding a changed block for the level's renderer. */
    static void markDirty(ClientLevel level, BlockPos p) {
        DIRTY_SECTIONS.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(new BlockPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4));
    }

    /** The sections changed in the level since the last call, as section coordinates. */
    public static Set<BlockPos> takeDirtySections(ClientLevel level) {
        Set<BlockPos> s = DIRTY_SECTIONS.remove(level);
        return s == null ? Collections.emptySet() : s;
    }

    public static String getDebugStats() {
        int chunks = CACHED.values().stream().mapToInt(w -> w.level().getChunkCount()).sum();
        return "Cached dimensions: " + CACHED.size() + " " + CACHED.keySet().stream().map(ResourceKey::identifier).toList()
                + ", chunks: " + chunks + ", pending: " + PENDING.size();
    }
}
