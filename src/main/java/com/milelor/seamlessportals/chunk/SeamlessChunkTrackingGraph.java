/*
 * On the server, this rebuilds on every tick the set of destination chunks each online player
 * watches. The data sync, entity tracker and world-info sender then read that set. A link is near
 * when its source is in the player's dimension within 64 blocks. For each near link, the 5 by 5
 * chunks around the destination origin are watched. This class also provides the shared send
 * helper that the other trackers use.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Which far-side chunks each player watches: radius 2 around the destinations of the links within 64 blocks of it. */
public final class SeamlessChunkTrackingGraph {
    /**
     * Record equality on dimension and chunk lets these entries be matched across the watched and
     * sent sets.
     */
    record Watched(ResourceKey<Level> dimension, ChunkPos pos) {}

    private static final Map<UUID, Set<Watched>> WATCHED = new ConcurrentHashMap<>();

    static List<PortalLink> linksNear(ServerPlayer player) {
        // Uses squared distance against 4096: a source 60 blocks away gives 3600 and is near.
        return PortalManager.getServerInstance().getAllLinksSnapshot().stream().filter(l -> l.getSource().getDimension()
                .equals(player.level().dimension()) && l.getSource().getOrigin().distSqr(player.blockPosition()) <= 64 * 64).toList();
    }

    static Set<Watched> watched(ServerPlayer player) {
        // An unknown player gets an empty set that cannot be modified.
        return WATCHED.getOrDefault(player.getUUID(), Set.of());
    }

    private static Set<Watched> around(ServerPlayer player) {
        Set<Watched> chunks = new LinkedHashSet<>();
        for (PortalLink link : linksNear(player)) {
            var d = link.getDestination();
            ChunkPos c = ChunkPos.containing(d.getOrigin());
            // Rings r = 0, 1, 2 revisit inner chunks, which the set absorbs, leaving the 25 chunks
            // from -2 to +2 on each axis. The centre goes in first and the outer ring last, so the
            // budgeted sync sends nearer chunks first.
            for (int r = 0; r <= 2; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) chunks.add(new Watched(d.getDimension(), new ChunkPos(c.x + dx, c.z + dz)));
                }
            }
        }
        return chunks;
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        PlatformHelper.getInstance().sendToClient(player, payload);
    }

    public static void tick(MinecraftServer server) {
        // Rebuilding from empty drops players who are no longer online.
        WATCHED.clear();
        server.getPlayerList().getPlayers().forEach(player -> WATCHED.put(player.getUUID(), around(player)));
    }

    public static void cleanup() {
        WATCHED.clear();
    }
}
