package com.milelor.seamlessportals.compat;

import com.milelor.seamlessportals.SeamlessPortalsConstants;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.LevelRenderer;

/**
 * Sodium compatibility — mirrors chunk dirty state between the main LevelRenderer
 * and a secondary LevelRenderer used for portal rendering.
 *
 * <p>Sodium replaces Minecraft's chunk sections with its own render lists.
 * Without integration, a secondary renderer's world would not see terrain changes
 * made through the main renderer, causing portal views to show stale geometry.</p>
 *
 * <p>Sodium is accessed via reflection since it's an optional dependency.
 * All calls are wrapped in try/catch to fail gracefully if the API changes.</p>
 */
public final class SodiumCompat {

    private SodiumCompat() {}

    private static boolean initialized = false;
    private static boolean sodiumRendererAvailable = false;
    private static Method getRendererMethod = null;

    /**
     * Returns {@code true} if the given renderer has a Sodium renderer
     * that supports dirty chunk mirroring.
     */
    public static boolean hasSodiumRenderer(LevelRenderer renderer) {
        if (!ModCompat.isSodiumLoaded()) return false;
        init();
        if (!sodiumRendererAvailable) return false;

        try {
            // Only works if the renderer implements the interface that declares the method.
            // Otherwise invoke throws, and the result is false.
            Object sodiumRenderer = getRendererMethod.invoke(renderer);
            return sodiumRenderer != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Schedules a rebuild of a chunk section in the given renderer's Sodium renderer.
     * Prevents Sodium from serving stale chunk snapshots through the portal view.
     */
    public static void markDirty(LevelRenderer secondaryRenderer, int sectionX, int sectionY, int sectionZ) {
        if (!ModCompat.isSodiumLoaded()) return;
        init();
        if (!sodiumRendererAvailable) return;

        try {
            Object sodiumRenderer = getRendererMethod.invoke(secondaryRenderer);
            if (sodiumRenderer != null) {
                // scheduleRebuildForChunk(int x, int y, int z, boolean important)
                Method scheduleRebuild = sodiumRenderer.getClass()
                        .getMethod("scheduleRebuildForChunk", int.class, int.class, int.class, boolean.class);
                // Coordinates are section coordinates, not block coordinates. The last argument
                // passes false for the important flag.
                scheduleRebuild.invoke(sodiumRenderer, sectionX, sectionY, sectionZ, false);
            }
        } catch (Exception e) {
            SeamlessPortalsConstants.LOGGER.debug(
                    "[COMPAT] Sodium markDirty failed: {}", e.getMessage());
        }
    }

    private static void init() {
        if (initialized) return;
        // Set before probing so the candidate search happens once; a failure is not retried.
        initialized = true;

        // Sodium, Embeddium and legacy Sodium package paths of WorldRendererExtended
        String[] candidates = {
                "net.caffeinemc.mods.sodium.client.world.WorldRendererExtended",
                "org.embeddedt.embeddium.impl.world.WorldRendererExtended",
                "me.jellysquid.mods.sodium.client.world.WorldRendererExtended",
        };

        for (String className : candidates) {
            try {
                Class<?> extendedInterface = Class.forName(className);
                // Resolved on the interface, so the same Method can be invoked on any renderer
                // implementing it.
                getRendererMethod = extendedInterface.getMethod("sodium$getWorldRenderer");
                sodiumRendererAvailable = true;
                SeamlessPortalsConstants.LOGGER.info(
                        "[COMPAT] Sodium WorldRendererExtended API found via {} — secondary renderer integration available", className);
                return;
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
        }

        sodiumRendererAvailable = false;
        SeamlessPortalsConstants.LOGGER.debug(
                "[COMPAT] No Sodium WorldRendererExtended API found");
    }
}
