package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.chunk.SeamlessChunkTrackingGraph.Watched;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Sends each player the far-side chunks it watches, their block changes, and unloads for chunks it stops watching. */
public final class SeamlessChunkDataSync {

    /** Chunks sent per tick, and while the server is behind. */
    static final int CHUNKS_PER_TICK = 8;
    static final int CHUNKS_PER_TICK_BEHIND = 2;

    /** The chunks each player has been sent. */
    private static final Map<UUID, Set<Watched>> SENT = new ConcurrentHashMap<>();

    private SeamlessChunkDataSync() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(SeamlessChunkDataSync::onBlockChanged);
    }

    private static void onBlockChanged(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Watched chunk = new Watched(level.dimension(), ChunkPos.containing(event.getPos()));
        ModPayloads.RemoteBlockUpdatePayload payload = new ModPayloads.RemoteBlockUpdatePayload(
                level.dimension().identifier().toString(), event.getPos().asLong(), Block.getId(event.getState()));
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (SENT.getOrDefault(player.getUUID(), Set.of()).contains(chunk)) PlatformHelper.getInstance().sendToClient(player, payload);
        }
    }

    public static void tick(MinecraftServer server) {
        int budget = SeamlessServerPerformanceMonitor.isBehind() ? CHUNKS_PER_TICK_BEHIND : CHUNKS_PER_TICK;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            Set<Watched> watched = SeamlessChunkTrackingGraph.watched(player);
            Set<Watched> sent = SENT.computeIfAbsent(player.getUUID(), k -> ConcurrentHashMap.newKeySet());
            for (Iterator<Watched> it = sent.iterator(); it.hasNext(); ) {
                Watched w = it.next();
                if (watched.contains(w)) continue;
                it.remove();
                PlatformHelper.getInstance().sendToClient(player,
                        new ModPayloads.RemoteChunkUnloadPayload(w.dimension().identifier().toString(), w.pos().x, w.pos().z));
            }
            for (Watched w : watched) {
                ServerLevel level = server.getLevel(w.dimension());
                SeamlessLoadingTicket.addTicketIfNotLoaded(level, w.pos());
                if (budget == 0 || !sent.add(w)) continue;
                budget--;
                PlatformHelper.getInstance().sendToClient(player, new ModPayloads.RemoteChunkDataPayload(
                        w.dimension().identifier().toString(), w.pos().x, w.pos().z, encode(level.getChunk(w.pos().x, w.pos().z))));
            }
        }
        SENT.keySet().retainAll(online);
    }

    /** The agreed format: the count of non-air blocks, then each one's packed position and state id. */
    private static byte[] encode(LevelChunk chunk) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(chunk.getBlocks().size());
            for (Map.Entry<BlockPos, BlockState> e : chunk.getBlocks().entrySet()) {
                out.writeLong(e.getKey().asLong());
                out.writeInt(Block.getId(e.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static void clear() {
        SENT.clear();
    }
}
