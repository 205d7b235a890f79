package com.milelor.seamlessportals.client;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.chunk.RemoteChunkManager.CachedWorld;
import com.milelor.seamlessportals.compat.SodiumCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import velretix.imm_ptl.core.render.SecondaryWorldRenderCore;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/** Client: advances each cached far-side level and its own secondary renderer once a client tick. */
public final class PortalWorldManager {

    /** Feeds the sections changed since the last tick to each renderer's compile queue. */
    public static void drainPendingFeeds() {
        for (CachedWorld w : RemoteChunkManager.cachedWorlds().values()) {
            LevelRenderer r = w.renderer();
            boolean sodium = SodiumCompat.hasSodiumRenderer(r);
            for (BlockPos s : RemoteChunkManager.takeDirtySections(w.level())) {
                r.setSectionDirty(s.getX(), s.getY(), s.getZ());
                if (sodium) SodiumCompat.markDirty(r, s.getX(), s.getY(), s.getZ());
            }
        }
    }

    public static void advanceCompilePipelines() {
        for (CachedWorld w : RemoteChunkManager.cachedWorlds().values()) {
            w.renderer().scheduleCompiles();
            w.renderer().pollCompiled();
        }
    }

    /** Copies the player's level's day time to the cached levels. */
    public static void syncTimeToCachedLevels() {
        ClientLevel main = Minecraft.getInstance().level;
        if (main == null) return;
        for (CachedWorld w : RemoteChunkManager.cachedWorlds().values()) w.level().setDayTime(main.getDayTime());
    }

    public static void tickCachedEntities() {
        for (CachedWorld w : RemoteChunkManager.cachedWorlds().values()) w.level().tickEntities();
    }

    /** Runs light updates and ticks each secondary renderer while it extracts its level, then counts the frame. */
    public static void tickCachedLightAndRenderers() {
        for (CachedWorld w : RemoteChunkManager.cachedWorlds().values()) {
            w.level().getLightEngine().runLightUpdates();
            SecondaryWorldRenderCore.isDestExtracting = true;
            w.renderer().tick();
            SecondaryWorldRenderCore.isDestExtracting = false;
        }
        RenderStates.frameIndex++;
    }
}
