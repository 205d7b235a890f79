/*
 * On the client, these steps each walk every cached level. They feed dirty sections to its
 * renderer, advance chunk compilation, copy the main level's day time, tick entities, and run
 * light updates and the renderer tick. drainPendingFeeds consumes the dirty sets that
 * RemoteChunkManager fills, so it sees only changes applied before it runs.
 */
package com.milelor.seamlessportals.client;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.compat.SodiumCompat;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import velretix.imm_ptl.core.render.SecondaryWorldRenderCore;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/** Client: advances each cached level and its own secondary renderer once a client tick. */
public final class PortalWorldManager {

    private static void each(Consumer<RemoteChunkManager.CachedWorld> step) {
        RemoteChunkManager.cachedWorlds().values().forEach(step);
    }

    public static void drainPendingFeeds() {
        each(w -> {
            for (var s : w.dirty()) {
                // Section coordinates go to both the vanilla renderer and SodiumCompat.
                w.renderer().setSectionDirty(s.getX(), s.getY(), s.getZ());
                SodiumCompat.markDirty(w.renderer(), s.getX(), s.getY(), s.getZ());
            }
            // The set is emptied afterwards, so each change is fed only once.
            w.dirty().clear();
        });
    }

    public static void advanceCompilePipelines() {
        each(w -> {
            w.renderer().scheduleCompiles();
            w.renderer().pollCompiled();
        });
    }

    public static void syncTimeToCachedLevels() {
        var main = Minecraft.getInstance().level;
        // Skipped when no main level is loaded; the cached levels then keep their own day time.
        if (main != null) each(w -> w.level().setDayTime(main.getDayTime()));
    }

    public static void tickCachedEntities() { each(w -> w.level().tickEntities()); }

    public static void tickCachedLightAndRenderers() {
        each(w -> {
            w.level().getLightEngine().runLightUpdates();
            // The flag is raised only around this renderer's tick and lowered right after it.
            SecondaryWorldRenderCore.isDestExtracting = true;
            w.renderer().tick();
            SecondaryWorldRenderCore.isDestExtracting = false;
        });
        // Advanced once per call, after all the cached renderers have ticked.
        RenderStates.frameIndex++;
    }
}
