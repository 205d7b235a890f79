/*
 * On the server, init registers the mod's ticket type once. addTicketIfNotLoaded then adds tickets
 * for far-side chunks that are not loaded and records each per level, so clear can remove them
 * all.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.mixin.TicketTypeInvoker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** The mod's chunk ticket: loads far-side chunks, radius 1, for 15 seconds at a time. */
public final class SeamlessLoadingTicket {
    /**
     * Set by init, which has to run before any ticket is added.
     */
    private static TicketType type;
    private static final Map<ServerLevel, Set<ChunkPos>> TICKETS = new ConcurrentHashMap<>();

    public static void init() {
        type = TicketTypeInvoker.neoportals$invokeRegister("neoportals:seamless", 300L, 2); // 2: TicketType.FLAG_LOADING
    }

    public static void addTicketIfNotLoaded(ServerLevel level, ChunkPos pos) {
        if (level.hasChunk(pos.x, pos.z)) return;
        // Called for each watched chunk every tick; the hasChunk check above stops further tickets
        // once the chunk is loaded.
        level.getChunkSource().addTicketWithRadius(type, pos, 1);
        TICKETS.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos);
    }

    public static void clear() {
        // Each removal uses the same type and radius 1 that was used when the ticket was added.
        TICKETS.forEach((level, chunks) -> chunks.forEach(pos -> level.getChunkSource().removeTicketWithRadius(type, pos, 1)));
        TICKETS.clear();
    }
}
