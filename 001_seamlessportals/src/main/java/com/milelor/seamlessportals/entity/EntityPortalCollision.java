package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;
import com.milelor.seamlessportals.portal.PortalTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Which registered portal opening (server side) an entity's bounding box reaches into. */
public final class EntityPortalCollision {

    private EntityPortalCollision() {}

    public static boolean isInPortalBounds(Entity entity) {
        PortalTracker tracker = PortalManager.getServerInstance().getTracker(entity.level().dimension());
        return touchedBlocks(entity).stream().anyMatch(pos -> tracker.getPortalAt(pos).isPresent());
    }

    /** The link leaving the portal the entity is in. */
    public static Optional<PortalLink> findPortalLinkAtEntity(Entity entity) {
        PortalManager manager = PortalManager.getServerInstance();
        return touchedBlocks(entity).stream()
                .flatMap(pos -> manager.getLinkAt(entity.level().dimension(), pos).stream()).findFirst();
    }

    /** Whether the entity's box reaches into this portal's opening (dimension not checked). */
    static boolean touches(Entity entity, PortalInfo portal) {
        return touchedBlocks(entity).stream().anyMatch(portal::contains);
    }

    /** The block cells the entity's bounding box overlaps. */
    private static List<BlockPos> touchedBlocks(Entity entity) {
        AABB b = entity.getBoundingBox();
        List<BlockPos> cells = new ArrayList<>();
        for (int x = (int) Math.floor(b.minX()); x < b.maxX(); x++) {
            for (int y = (int) Math.floor(b.minY()); y < b.maxY(); y++) {
                for (int z = (int) Math.floor(b.minZ()); z < b.maxZ(); z++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }
}
