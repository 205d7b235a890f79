/*
 * On the server, this turns an entity's bounding box into the block cells it overlaps. It tests
 * those cells against the dimension's portal tracker, the link registry, or a single portal.
 */
package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Server: the registered portal openings that an entity's box reaches into. */
public final class EntityPortalCollision {

    public static boolean isInPortalBounds(Entity entity) {
        var tracker = PortalManager.getServerInstance().getTracker(entity.level().dimension());
        return touchedBlocks(entity).anyMatch(pos -> tracker.getPortalAt(pos).isPresent());
    }

    public static Optional<PortalLink> findPortalLinkAtEntity(Entity entity) {
        // Returns the link of the first overlapping cell that has one, walking x, then y, then z.
        return touchedBlocks(entity).flatMap(pos -> PortalManager.getServerInstance().getLinkAt(entity.level().dimension(), pos).stream()).findFirst();
    }

    static boolean touches(Entity entity, PortalInfo portal) {
        return touchedBlocks(entity).anyMatch(portal::contains);
    }

    private static Stream<BlockPos> touchedBlocks(Entity entity) {
        var b = entity.getBoundingBox();
        var cells = Stream.<BlockPos>builder();
        // Cells run from the floor of each minimum up to, but not including, the maximum. A box
        // from x 1.2 to 2.0 covers only cell 1, while 1.2 to 2.1 covers cells 1 and 2.
        for (int x = (int) Math.floor(b.minX()); x < b.maxX(); x++) {
            for (int y = (int) Math.floor(b.minY()); y < b.maxY(); y++) {
                for (int z = (int) Math.floor(b.minZ()); z < b.maxZ(); z++) cells.add(new BlockPos(x, y, z));
            }
        }
        return cells.build();
    }
}
