/*
 * Immutable description of one portal opening: its id, dimension, lowest corner, axis and size.
 * contains tests whether a block lies in the opening's one-block-thick plane and within its width
 * and height.
 */
package com.milelor.seamlessportals.portal;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One portal opening. The origin is its lowest corner; with axis X the opening runs along x,
 * otherwise along z.
 */
public final class PortalInfo {

    private final UUID portalId;
    private final ResourceKey<Level> dimension;
    private final BlockPos origin;
    private final Direction.Axis axis;
    private final int width;
    private final int height;

    public PortalInfo(UUID portalId, ResourceKey<Level> dimension, BlockPos origin, Direction.Axis axis, int width, int height) {
        this.portalId = portalId;
        this.dimension = dimension;
        this.origin = origin;
        this.axis = axis;
        this.width = width;
        this.height = height;
    }

    public UUID getPortalId() { return portalId; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public BlockPos getOrigin() { return origin; }
    public Direction.Axis getAxis() { return axis; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** Whether the block position lies inside the opening. */
    public boolean contains(BlockPos pos) {
        // along and across swap with the axis; for axis X the opening spans x at a single z, so
        // across is the z offset.
        int along = axis == Direction.Axis.X ? pos.getX() - origin.getX() : pos.getZ() - origin.getZ();
        int across = axis == Direction.Axis.X ? pos.getZ() - origin.getZ() : pos.getX() - origin.getX();
        int up = pos.getY() - origin.getY();
        // For example, with origin (10,64,5), axis X, width 2 and height 3, the block (11,66,5) is
        // inside. (12,64,5) is outside because along reaches width, and (10,64,6) is outside
        // because across is not 0.
        return across == 0 && along >= 0 && along < width && up >= 0 && up < height;
    }
}
