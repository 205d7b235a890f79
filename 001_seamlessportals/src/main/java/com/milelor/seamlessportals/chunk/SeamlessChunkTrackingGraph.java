package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Which far-side chunks each player watches: those around the destinations of links near the player. */
public final class SeamlessChunkTrackingGraph {

    /** Chunks watched around a destination, in each direction. */
    static final int RADIUS = 2;
    /** How near a link's source must be for its far side to be watched, in blocks. */
    static final double LINK_RANGE = 64;

    private static final Map<UUID, Set<Watched>> WATCHED = new ConcurrentHashMap<>();

    private SeamlessChunkTrackingGraph() {}

    /** One chunk of one dimension. */
    public record Watched(ResourceKey<Level> dimension, ChunkPos pos) {}

    /** The links whose source lies in the player's dimension within LINK_RANGE of it. */
    public static List<PortalLink> linksNear(ServerPlayer player) {
        return PortalManager.getServerInstance().getAllLinksSnapshot().stream()
                .filter(l -> l.getSource().getDimension().equals(player.level().dimension())
                        && l.getSource().getOrigin().distSqr(player.blockPosition()) <= LINK_RANGE * LINK_RANGE)
                .toList();
    }

    /** The chunks the player watches, nearest to each destination first. */
    public static Set<Watched> watched(ServerPlayer player) {
        return WATCHED.getOrDefault(player.getUUID(), Set.of());
    }

    public static void tick(MinecraftServer server) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<Watched> chunks = new LinkedHashSet<>();
            for (PortalLink link : linksNear(player)) {
                ChunkPos c = ChunkPos.containing(link.getDestination().getOrigin());
                for (int r = 0; r <= RADIUS; r++) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                                chunks.add(new Watched(link.getDestination().getDimension(), new ChunkPos(c.x + dx, c.z + dz)));
                            }
                        }
                    }
                }
            }
            WATCHED.put(player.getUUID(), chunks);
            online.add(player.getUUID());
        }
        WATCHED.keySet().retainAll(online);
    }

    public static void cleanup() {
        WATCHED.clear();
    }
}
