/*
 * Server-side portal crossing for every entity, run at the start of each tick. The portal cooldown
 * counts down first. While the just-teleported flag is set, the only work is clearing it once the
 * entity is outside portal bounds. Otherwise, with no cooldown left, a link found at the entity's
 * position is handed to PortalTeleporter, and success sets the flag. Vanilla portal handling is
 * cancelled when the config enables seamless teleportation.
 */
package com.milelor.seamlessportals.mixin;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.config.SeamlessPortalsConfig;
import com.milelor.seamlessportals.entity.EntityPortalCollision;
import com.milelor.seamlessportals.entity.PortalTeleporter;
import com.milelor.seamlessportals.entity.SeamlessTeleportState;
import com.milelor.seamlessportals.portal.PortalLink;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into entity tick to perform cross-dimension seamless teleportation.
 *
 * <p>The actual teleport is delegated to {@link PortalTeleporter#teleportEntity}.</p>
 */
@Mixin(Entity.class)
public abstract class EntityMixin implements SeamlessTeleportState {

    /**
     * Set only after a successful teleport and cleared only once the entity is outside portal
     * bounds, so standing in the destination portal cannot send it straight back.
     */
    @Unique
    private boolean neoportals$justTeleported = false;

    @Shadow public abstract Vec3 position();
    @Shadow public abstract int getPortalCooldown();
    @Shadow public abstract void setPortalCooldown(int cooldown);

    // ── SeamlessTeleportState ──────────────────────────────────────────────

    @Override
    public boolean neoportals$isJustTeleported() {
        return this.neoportals$justTeleported;
    }

    @Override
    public void neoportals$setJustTeleported(boolean value) {
        this.neoportals$justTeleported = value;
    }

    // ── Tick hook ─────────────────────────────────────────────────────────

    /**
     * Inject at HEAD to intercept before vanilla portal handling.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void neoportals$checkPortalCrossing(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;

        // Returning here also skips the cooldown decrement, so the cooldown only counts down on
        // the server.
        if (self.level().isClientSide()) {
            return;
        }

        // The decrement comes before both early returns, so the cooldown keeps running while the
        // flag is set. A cooldown of 1 becomes 0 here and passes the check below in the same tick.
        if (this.getPortalCooldown() > 0) {
            this.setPortalCooldown(this.getPortalCooldown() - 1);
        }

        // Clear justTeleported flag once entity leaves portal bounds
        if (this.neoportals$justTeleported) {
            if (!EntityPortalCollision.isInPortalBounds(self)) {
                this.neoportals$justTeleported = false;
            }
            // Returns even after clearing the flag, so the earliest new crossing check is on the
            // next tick.
            return;
        }

        if (this.getPortalCooldown() > 0) {
            return;
        }

        Optional<PortalLink> linkOpt = EntityPortalCollision.findPortalLinkAtEntity(self);
        if (linkOpt.isPresent()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[NEOPORTALS TELEPORT] {} at {}",
                    self.getName().getString(),
                    this.position()
            );
            boolean teleported = PortalTeleporter.teleportEntity(self, linkOpt.get());
            // A failed teleport leaves the flag false, so the crossing is tried again on the next
            // tick.
            if (teleported) {
                this.neoportals$justTeleported = true;
            }
        }
    }

    /**
     * Cancel vanilla portal transfer when seamless teleportation is enabled.
     */
    @Inject(method = "handlePortal", at = @At("HEAD"), cancellable = true)
    private void neoportals$cancelVanillaPortal(CallbackInfo ci) {
        // The config is read on every call.
        if (SeamlessPortalsConfig.get().isSeamlessTeleportation()) {
            ci.cancel();
        }
    }
}
