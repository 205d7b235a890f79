// Stand-in for Minecraft's ServerChunkCache: chunks are loaded while a ticket or a nearby player holds them.
package net.minecraft.server.level;

import java.util.*;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public static final int VIEW_DISTANCE = 3;
    private final ServerLevel level;
    private final Map<Long, Long> ticketExpiry = new HashMap<>();
    private final Map<Long, Integer> ticketRadius = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Tickets are keyed by position alone, so a second ticket on one chunk replaces the first;
        // Minecraft keeps several per chunk.
        ticketExpiry.put(pos.toLong(), type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE);
        ticketRadius.put(pos.toLong(), radius);
        load(pos.x, pos.z, radius);
    }

    /**
     * Type and radius are ignored, unlike Minecraft, which removes only the ticket that matches
     * both.
     */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketExpiry.remove(pos.toLong());
        ticketRadius.remove(pos.toLong());
    }

    public boolean hasChunk(int x, int z) {
        return loaded.contains(ChunkPos.asLong(x, z));
    }

    public void tick() {
        loaded.clear();
        ticketExpiry.values().removeIf(t -> t <= level.getGameTime());
        ticketRadius.keySet().retainAll(ticketExpiry.keySet());
        ticketRadius.forEach((k, r) -> load(ChunkPos.of(k).x, ChunkPos.of(k).z, r));
        for (ServerPlayer p : level.players()) {
            load(p.blockPosition().getX() >> 4, p.blockPosition().getZ() >> 4, VIEW_DISTANCE);
        }
    }

    private void load(int cx, int cz, int r) {
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                level.getChunk(x, z);
                loaded.add(ChunkPos.asLong(x, z));
            }
        }
    }
}
