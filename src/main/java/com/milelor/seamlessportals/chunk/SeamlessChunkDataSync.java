/*
 * On the server, each tick compares every player's watched far-side chunks, as last built by
 * SeamlessChunkTrackingGraph, with the set already sent to that player. It sends unloads for
 * chunks no longer watched, and full chunk data for newly watched ones within a per-tick budget.
 * init registers a neighbor-notify listener that sends block changes to every player whose sent
 * set holds the changed chunk.
 */
package com.milelor.seamlessportals.chunk;

import static com.milelor.seamlessportals.chunk.SeamlessChunkTrackingGraph.send;

import com.milelor.seamlessportals.chunk.SeamlessChunkTrackingGraph.Watched;
import com.milelor.seamlessportals.network.ModPayloads;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Sends each player the far-side chunks it watches (8 a tick, 2 while the server is behind), their block changes, and unloads. */
public final class SeamlessChunkDataSync {
    /** The chunks each player has been sent. */
    private static final Map<UUID, Set<Watched>> SENT = new ConcurrentHashMap<>();

    public static void init() {
        // Only server levels are handled. The chunk key is built like the watched entries, so the
        // set lookup matches by record equality.
        NeoForge.EVENT_BUS.addListener((BlockEvent.NeighborNotifyEvent e) -> {
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            Watched chunk = new Watched(level.dimension(), ChunkPos.containing(e.getPos()));
            var payload = new ModPayloads.RemoteBlockUpdatePayload(level.dimension().identifier().toString(), e.getPos().asLong(),
                    Block.getId(e.getState()));
            level.getServer().getPlayerList().getPlayers().forEach(p -> {
                // A player that tick has not yet recorded gets an empty set and is sent nothing.
                if (SENT.getOrDefault(p.getUUID(), Set.of()).contains(chunk)) send(p, payload);
            });
        });
    }

    public static void tick(MinecraftServer server) {
        // The budget is shared by all players in a tick, not given to each. With 8, and three
        // players each newly watching 5 chunks, the first gets 5, the second 3 and the third none
        // until a later tick.
        int budget = SeamlessServerPerformanceMonitor.behind ? 2 : 8;
        var players = server.getPlayerList().getPlayers();
        // Drops the records of players who went offline, so a player who rejoins is sent its
        // chunks again.
        SENT.keySet().retainAll(players.stream().map(ServerPlayer::getUUID).toList());
        for (ServerPlayer player : players) {
            var watched = SeamlessChunkTrackingGraph.watched(player);
            var sent = SENT.computeIfAbsent(player.getUUID(), k -> ConcurrentHashMap.newKeySet());
            for (Watched w : List.copyOf(sent)) {
                // remove returns true only once, so each chunk gets one unload. The copy allows
                // removal while iterating.
                if (!watched.contains(w) && sent.remove(w)) {
                    send(player, new ModPayloads.RemoteChunkUnloadPayload(w.dimension().identifier().toString(), w.pos().x, w.pos().z));
                }
            }
            for (Watched w : watched) {
                ServerLevel level = server.getLevel(w.dimension());
                // A ticket is requested for every watched chunk, whether or not it is sent this
                // tick; nothing is added when the chunk is already loaded.
                SeamlessLoadingTicket.addTicketIfNotLoaded(level, w.pos());
                // add fails for a chunk already sent, so each is sent once until it is unloaded.
                // Once the budget is spent, the remaining new chunks are not marked sent and wait
                // for a later tick.
                if (budget == 0 || !sent.add(w)) continue;
                budget--;
                // The agreed format: the count of non-air blocks, then each one's packed position and state id.
                var blocks = level.getChunk(w.pos().x, w.pos().z).getBlocks();
                // The buffer holds 4 bytes for the count plus 12 for each block, so 100 blocks
                // take 1204 bytes.
                var data = ByteBuffer.allocate(4 + 12 * blocks.size()).putInt(blocks.size());
                blocks.forEach((pos, state) -> data.putLong(pos.asLong()).putInt(Block.getId(state)));
                send(player, new ModPayloads.RemoteChunkDataPayload(w.dimension().identifier().toString(), w.pos().x, w.pos().z, data.array()));
            }
        }
    }

    public static void clear() {
        SENT.clear();
    }
}
