/*
 * Each tick, this gathers for every player the entities within 32 blocks of the destination origin
 * of each link near it, then compares them with what it last sent. Entities that left range get
 * their stored removal payload. New ones get an add payload, then their data and equipment. Known
 * ones get only the move, data or equipment payloads that changed. The per-player record of sent
 * payloads drives this comparison, and clear drops it.
 */
package com.milelor.seamlessportals.chunk;

import static com.milelor.seamlessportals.chunk.SeamlessChunkTrackingGraph.send;

import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.portal.PortalLink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Sends each player the entities within 32 blocks of the far side of the links near it, and their changes. */
public class PortalEntityTracker {
    /** Per player and entity, the payloads last sent: its removal, then its move, data and equipment. */
    private final Map<UUID, Map<Integer, List<CustomPacketPayload>>> sent = new HashMap<>();

    public void tick(MinecraftServer server) {
        var players = server.getPlayerList().getPlayers();
        // Forgets players who are no longer online, so a player who returns starts with nothing
        // known.
        sent.keySet().retainAll(players.stream().map(ServerPlayer::getUUID).toList());
        for (ServerPlayer player : players) {
            Map<Integer, Entity> near = new HashMap<>();
            for (PortalLink link : SeamlessChunkTrackingGraph.linksNear(player)) {
                var d = link.getDestination();
                for (Entity e : server.getLevel(d.getDimension()).getEntities()) {
                    // The check uses squared distance: an entity 30 blocks from the origin gives
                    // 900 <= 1024 and is kept. Putting by id means an entity near two links is
                    // counted once.
                    if (e != player && !e.isRemoved() && e.blockPosition().distSqr(d.getOrigin()) <= 32 * 32) near.put(e.getId(), e);
                }
            }
            var known = sent.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
            // Iterates over a copy of the keys because entries are removed from known inside the
            // loop.
            for (var id : List.copyOf(known.keySet())) {
                // Index 0 of the stored list is the removal payload built the last time the entity
                // was near.
                if (!near.containsKey(id)) send(player, known.remove(id).get(0));
            }
            near.forEach((id, e) -> {
                String dim = e.level().dimension().identifier().toString();
                List<CustomPacketPayload> now = List.of(new ModPayloads.RemoteEntityRemovePayload(dim, id),
                        new ModPayloads.RemoteEntityMovePayload(dim, id, e.getX(), e.getY(), e.getZ(), e.getYRot()),
                        new ModPayloads.RemoteEntityDataPayload(dim, id, e.getCustomName() == null ? "" : e.getCustomName().getString()),
                        new ModPayloads.RemoteEntityEquipmentPayload(dim, id, e.getMainHandItem()));
                // The list order of removal, move, data and equipment is what the removal lookup
                // above and the index loop below rely on.
                var old = known.put(id, now);
                // The add payload already carries position and yaw, so a new entity needs no move
                // payload.
                if (old == null) send(player, new ModPayloads.RemoteEntityAddPayload(dim, id, e.getType().id(), e.getX(), e.getY(), e.getZ(),
                        e.getYRot()));
                for (int i = 1; i < 4; i++) {
                    // For a new entity, i starts sending at 2, skipping the move. For a known
                    // entity, each of move, data and equipment is resent only when it is not equal
                    // to last tick's record, so an entity standing still costs no move payload.
                    if (old == null ? i > 1 : !now.get(i).equals(old.get(i))) send(player, now.get(i));
                }
            });
        }
    }

    public void clear() {
        sent.clear();
    }
}
