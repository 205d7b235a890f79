package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.mixin.TicketTypeInvoker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** The mod's chunk ticket: loads far-side chunks for 15 seconds at a time. */
public final class SeamlessLoadingTicket {

    /** Ticks a ticket lasts. */
    static final long LIFESPAN = 300L;
    /** TicketType.FLAG_LOADING. */
    static final int FLAGS = 2;
    static final int RADIUS = 1;

    private static TicketType type;
    private static final Map<ServerLevel, Set<ChunkPos>> TICKETS = new ConcurrentHashMap<>();

    private SeamlessLoadingTicket() {}

    public static void init() {
        type = TicketTypeInvoker.neoportals$invokeRegister("neoportals:seamless", LIFESPAN, FLAGS);
    }

    /** Adds the mod's ticket for the chunk when the level has not loaded it. */
    public static void addTicketIfNotLoaded(ServerLevel level, ChunkPos pos) {
        if (level.hasChunk(pos.x, pos.z)) return;
        level.getChunkSource().addTicketWithRadius(type, pos, RADIUS);
        TICKETS.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos);
    }

    /** Removes every ticket the mod added. */
    public static void clear() {
        TICKETS.forEach((level, chunks) -> chunks.forEach(pos -> level.getChunkSource().removeTicketWithRadius(type, pos, RADIUS)));
        TICKETS.clear();
    }
}
