package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Sends each player the entities around the far side of the links near it, and their changes. */
public class PortalEntityTracker {

    /** How far from a destination portal entities are sent, in blocks. */
    static final double RANGE = 32;

    /** Per player, the state last sent of each entity it was sent. */
    private final Map<UUID, Map<Integer, Sent>> sent = new HashMap<>();

    private record Sent(String dim, double x, double y, double z, float yRot, String name, String item) {
        static Sent of(Entity e) {
            return new Sent(e.level().dimension().identifier().toString(), e.getX(), e.getY(), e.getZ(), e.getYRot(),
                    e.getCustomName() == null ? "" : e.getCustomName().getString(), e.getMainHandItem());
        }
    }

    public void tick(MinecraftServer server) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            Map<Integer, Entity> near = new HashMap<>();
            for (PortalLink link : SeamlessChunkTrackingGraph.linksNear(player)) {
                PortalInfo dest = link.getDestination();
                for (Entity e : server.getLevel(dest.getDimension()).getEntities()) {
                    if (e != player && !e.isRemoved() && e.blockPosition().distSqr(dest.getOrigin()) <= RANGE * RANGE) near.put(e.getId(), e);
                }
            }
            Map<Integer, Sent> known = sent.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
            known.entrySet().removeIf(k -> !near.containsKey(k.getKey())
                    && send(player, new ModPayloads.RemoteEntityRemovePayload(k.getValue().dim(), k.getKey())));
            for (Entity e : near.values()) {
                Sent now = Sent.of(e);
                Sent old = known.put(e.getId(), now);
                if (old == null) {
                    send(player, new ModPayloads.RemoteEntityAddPayload(now.dim(), e.getId(), e.getType().id(), now.x(), now.y(), now.z(), now.yRot()));
                    old = new Sent(now.dim(), now.x(), now.y(), now.z(), now.yRot(), "", "minecraft:air");
                }
                if (now.x() != old.x() || now.y() != old.y() || now.z() != old.z() || now.yRot() != old.yRot()) {
                    send(player, new ModPayloads.RemoteEntityMovePayload(now.dim(), e.getId(), now.x(), now.y(), now.z(), now.yRot()));
                }
                if (!now.name().equals(old.name())) send(player, new ModPayloads.RemoteEntityDataPayload(now.dim(), e.getId(), now.name()));
                if (!now.item().equals(old.item())) send(player, new ModPayloads.RemoteEntityEquipmentPayload(now.dim(), e.getId(), now.item()));
            }
        }
        sent.keySet().retainAll(online);
    }

    private static boolean send(ServerPlayer player, CustomPacketPayload payload) {
        PlatformHelper.getInstance().sendToClient(player, payload);
        return true;
    }

    public void clear() {
        sent.clear();
    }
}
