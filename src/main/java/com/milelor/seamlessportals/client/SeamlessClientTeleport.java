/*
 * On the client, this handles the server's move payload. When the dimension differs, the cached
 * level for that dimension becomes the main level and renderer. The old main level and renderer
 * are stored as the cached world of the old dimension, and the player is moved from one level to
 * the other. In every case, position and yaw are then set from the payload.
 */
package com.milelor.seamlessportals.client;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.chunk.RemoteChunkManager.CachedWorld;
import com.milelor.seamlessportals.mixin.EntityLevelAccessorMixin;
import com.milelor.seamlessportals.network.ModPayloads;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelExtractor;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;

/** Client side of a seamless teleport: the cached level is promoted, no loading screen. */
public final class SeamlessClientTeleport {

    public static void handleServerReconcile(ModPayloads.ClientboundSeamlessMovePayload p) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        var dim = RemoteChunkManager.dimension(p.dimensionId());
        var old = mc.level;
        if (!dim.equals(old.dimension())) {
            var next = RemoteChunkManager.getOrCreate(dim);
            var demoted = new CachedWorld(old, mc.levelRenderer, new HashSet<>());
            // Removing the target first keeps it from being both cached and main. The old level
            // then takes its place under its own dimension, so a later return promotes it back.
            RemoteChunkManager.cachedWorlds().remove(dim);
            RemoteChunkManager.cachedWorlds().put(old.dimension(), demoted);
            mc.level = next.level();
            mc.levelRenderer = next.renderer();
            // A new extractor is built over the promoted renderer, so extraction follows the new
            // main renderer.
            mc.levelExtractor = new LevelExtractor(next.renderer());
            // The player is removed from the old level, pointed at the new one, then added there,
            // so it is in only one level's entity list.
            old.removeEntity(player.getId());
            ((EntityLevelAccessorMixin) player).neoportals$invokeSetLevel(next.level());
            next.level().addFreshEntity(player);
            VoxyInterface.invoker.onPlayerDimensionChangePromoted(next.renderer(), next.level(), demoted.renderer());
        }
        // Runs in every case, so a same-dimension payload only corrects position and yaw.
        player.setPos(p.x(), p.y(), p.z());
        player.setYRot(p.yRot());
    }
}
