/*
 * On the server, this maps an entity's place in the source opening onto the destination opening
 * and moves the entity into the destination level. For a player, it also tells the client where
 * the player ended up.
 */
package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.mixin.EntityLevelAccessorMixin;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalLink;

import net.minecraft.core.Direction.Axis;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Moves an entity through a link, keeping its place in the opening; false without a destination level. */
public final class PortalTeleporter {

    public static boolean teleportEntity(Entity entity, PortalLink link) {
        var src = link.getSource();
        var dst = link.getDestination();
        var to = ((ServerLevel) entity.level()).getServer().getLevel(dst.getDimension());
        if (to == null) return false;
        var s = src.getOrigin();
        var d = dst.getOrigin();
        // Takes the offset along the source axis from its origin and clamps it to 0 through the
        // destination width. With width 2, an offset of 3.4 becomes 2 and -0.5 becomes 0.
        double along = Math.max(0, Math.min(dst.getWidth(), src.getAxis() == Axis.X ? entity.getX() - s.getX() : entity.getZ() - s.getZ()));
        boolean alongX = dst.getAxis() == Axis.X;
        // The offset is applied along the destination axis; across that axis, the entity is
        // centred with +0.5 in the origin block.
        double x = d.getX() + (alongX ? along : 0.5), z = d.getZ() + (alongX ? 0.5 : along);
        // The height offset is clamped to 0 through height - 1, so with height 3 an offset of 2.7
        // gives 2.
        double y = d.getY() + Math.max(0, Math.min(dst.getHeight() - 1, entity.getY() - s.getY()));
        // The entity is marked removed from the old level before its level is switched, then
        // unmarked before being added to the new one.
        entity.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        var accessor = (EntityLevelAccessorMixin) entity;
        accessor.neoportals$invokeSetLevel(to);
        accessor.neoportals$invokeUnsetRemoved();
        entity.setPos(x, y, z);
        to.addFreshEntity(entity);
        // Only players get the move payload, which the client uses to swap in the destination
        // level.
        if (entity instanceof ServerPlayer player) PlatformHelper.getInstance().sendToClient(player,
                new ModPayloads.ClientboundSeamlessMovePayload(to.dimension().identifier().toString(), x, y, z, entity.getYRot()));
        return true;
    }
}
