/*
 * On the client, this applies remote entity payloads to the cached level of their dimension. Only
 * add creates a missing cached level. Move, remove, data and equipment look the entity up by id
 * through find, and do nothing when the level or the entity is absent.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.ModPayloads;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Client: keeps the far-side entities of the cached levels. */
public final class RemoteEntityApplier {

    public static void applyAdd(ModPayloads.RemoteEntityAddPayload p) {
        var level = RemoteChunkManager.getOrCreate(RemoteChunkManager.dimension(p.dimensionId())).level();
        // An unknown type string gives an empty Optional, and the add is dropped. The entity takes
        // the server's id so that later payloads can find it.
        EntityType.byString(p.entityType()).ifPresent(t -> {
            var e = t.create(level);
            e.setId(p.entityId());
            e.setPos(p.x(), p.y(), p.z());
            e.setYRot(p.yRot());
            level.addFreshEntity(e);
        });
    }

    public static void applyMove(ModPayloads.RemoteEntityMovePayload p) {
        find(p.dimensionId(), p.entityId()).ifPresent(e -> {
            e.setPos(p.x(), p.y(), p.z());
            e.setYRot(p.yRot());
        });
    }

    public static void applyRemove(ModPayloads.RemoteEntityRemovePayload p) {
        find(p.dimensionId(), p.entityId()).ifPresent(Entity::discard);
    }

    public static void applyData(ModPayloads.RemoteEntityDataPayload p) {
        // An empty string clears the custom name, matching how PortalEntityTracker sends an entity
        // that has none.
        find(p.dimensionId(), p.entityId()).ifPresent(e -> e.setCustomName(p.customName().isEmpty() ? null : Component.literal(p.customName())));
    }

    public static void applyEquipment(ModPayloads.RemoteEntityEquipmentPayload p) {
        find(p.dimensionId(), p.entityId()).ifPresent(e -> e.setMainHandItem(p.mainHandItem()));
    }

    private static Optional<Entity> find(String dimId, int id) {
        // map also turns a null from getEntity into an empty Optional, so a missing entity and a
        // missing level behave the same.
        return Optional.ofNullable(RemoteChunkManager.get(dimId)).map(w -> w.level().getEntity(id));
    }
}
