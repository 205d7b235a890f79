package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.ModPayloads;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Client: keeps the far-side entities of the cached levels. */
public final class RemoteEntityApplier {

    public static void applyAdd(ModPayloads.RemoteEntityAddPayload p) {
        Level level = RemoteChunkManager.getOrCreate(RemoteChunkManager.dimension(p.dimensionId())).level();
        EntityType.byString(p.entityType()).ifPresent(t -> {
            Entity e = t.create(level);
            e.setId(p.entityId());
            e.setPos(p.x(), p.y(), p.z());
            e.setYRot(p.yRot());
            level.addFreshEntity(e);
        });
    }

    public static void applyMove(ModPayloads.RemoteEntityMovePayload p) {
        Entity e = find(p.dimensionId(), p.entityId());
        if (e == null) return;
        e.setPos(p.x(), p.y(), p.z());
        e.setYRot(p.yRot());
    }

    public static void applyRemove(ModPayloads.RemoteEntityRemovePayload p) {
        Entity e = find(p.dimensionId(), p.entityId());
        if (e != null) e.discard();
    }

    public static void applyData(ModPayloads.RemoteEntityDataPayload p) {
        Entity e = find(p.dimensionId(), p.entityId());
        if (e != null) e.setCustomName(p.customName().isEmpty() ? null : Component.literal(p.customName()));
    }

    public static void applyEquipment(ModPayloads.RemoteEntityEquipmentPayload p) {
        Entity e = find(p.dimensionId(), p.entityId());
        if (e != null) e.setMainHandItem(p.mainHandItem());
    }

    private static Entity find(String dimId, int id) {
        RemoteChunkManager.CachedWorld w = RemoteChunkManager.cachedWorlds().get(RemoteChunkManager.dimension(dimId));
        return w == null ? null : w.level().getEntity(id);
    }
}
