package com.milelor.seamlessportals.client;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.mixin.EntityLevelAccessorMixin;
import com.milelor.seamlessportals.network.ModPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;

/** Client side of a seamless teleport: the far side's cached level is promoted, no loading screen. */
public final class SeamlessClientTeleport {

    private SeamlessClientTeleport() {}

    /** Puts the local player where the server did; swaps main and cached level when the dimension changed. */
    public static void handleServerReconcile(ModPayloads.ClientboundSeamlessMovePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, Identifier.parse(payload.dimensionId()));
        ClientLevel oldLevel = mc.level;
        if (!dim.equals(oldLevel.dimension())) {
            LevelRenderer oldRenderer = mc.levelRenderer;
            RemoteChunkManager.CachedWorld next = RemoteChunkManager.getOrCreate(dim);
            RemoteChunkManager.cachedWorlds().remove(dim);
            RemoteChunkManager.cachedWorlds().put(oldLevel.dimension(), new RemoteChunkManager.CachedWorld(oldLevel, oldRenderer));
            mc.level = next.level();
            mc.levelRenderer = next.renderer();
            mc.levelExtractor = new LevelExtractor(next.renderer());
            oldLevel.removeEntity(player.getId());
            ((EntityLevelAccessorMixin) player).neoportals$invokeSetLevel(next.level());
            next.level().addFreshEntity(player);
            VoxyInterface.invoker.onPlayerDimensionChangePromoted(next.renderer(), next.level(), oldRenderer);
        }
        player.setPos(payload.x(), payload.y(), payload.z());
        player.setYRot(payload.yRot());
    }
}
