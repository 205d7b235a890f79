package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.mixin.EntityLevelAccessorMixin;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Moves an entity through a link into the destination level, keeping its place in the opening. */
public final class PortalTeleporter {

    private PortalTeleporter() {}

    /** False when the destination level is missing; the entity is then left where it is. */
    public static boolean teleportEntity(Entity entity, PortalLink link) {
        ServerLevel from = (ServerLevel) entity.level();
        ServerLevel to = from.getServer().getLevel(link.getDestination().getDimension());
        if (to == null) {
            return false;
        }
        PortalInfo src = link.getSource();
        PortalInfo dst = link.getDestination();
        BlockPos s = src.getOrigin();
        BlockPos d = dst.getOrigin();
        double along = src.getAxis() == Direction.Axis.X ? entity.getX() - s.getX() : entity.getZ() - s.getZ();
        along = Math.max(0, Math.min(dst.getWidth(), along));
        double up = Math.max(0, Math.min(dst.getHeight() - 1, entity.getY() - s.getY()));
        boolean alongX = dst.getAxis() == Direction.Axis.X;
        double x = alongX ? d.getX() + along : d.getX() + 0.5;
        double z = alongX ? d.getZ() + 0.5 : d.getZ() + along;
        double y = d.getY() + up;

        entity.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        EntityLevelAccessorMixin accessor = (EntityLevelAccessorMixin) entity;
        accessor.neoportals$invokeSetLevel(to);
        accessor.neoportals$invokeUnsetRemoved();
        entity.setPos(x, y, z);
        to.addFreshEntity(entity);
        if (entity instanceof ServerPlayer player) {
            PlatformHelper.getInstance().sendToClient(player, new ModPayloads.ClientboundSeamlessMovePayload(
                    to.dimension().identifier().toString(), x, y, z, entity.getYRot()));
        }
        return true;
    }
}
