package com.milelor.seamlessportals.entity;

/**
 * Duck interface added to {@link net.minecraft.world.entity.Entity} via mixin.
 * <p>
 * The entity mixin implements this to track whether the entity was just teleported,
 * preventing re-teleportation at the destination portal.
 * </p>
 */
public interface SeamlessTeleportState {

    /**
     * True from a successful teleport until the entity is found outside portal bounds on a server
     * tick.
     */
    boolean neoportals$isJustTeleported();

    void neoportals$setJustTeleported(boolean value);
}
