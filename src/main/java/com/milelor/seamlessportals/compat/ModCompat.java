package com.milelor.seamlessportals.compat;

import com.milelor.seamlessportals.SeamlessPortalsConstants;

import net.neoforged.fml.ModList;

/**
 * Detects which mods are present and provides access to compatibility layers.
 *
 * <p>Each mod's presence is checked on first query and cached. Compat layers check these
 * flags before attempting any integration work.</p>
 */
public final class ModCompat {

    private ModCompat() {}

    // ── Cached mod presence flags ─────────────────────────────────────────

    private static Boolean sodiumLoaded;
    /**
     * A null flag means the mod has not been queried yet. Once set, the value is kept for the life
     * of the process. A false from a failed ModList lookup is kept too and never retried.
     */
    private static Boolean entityCullingLoaded;
    private static Boolean irisLoaded;
    private static Boolean createLoaded;
    private static Boolean xaerosMinimapLoaded;
    private static Boolean distantHorizonsLoaded;

    /** Returns {@code true} if Sodium (or Embeddium/Rubidium) is loaded. */
    public static boolean isSodiumLoaded() {
        if (sodiumLoaded == null) {
            // Any one of the three ids counts as Sodium.
            sodiumLoaded = isModPresent("sodium")
                    || isModPresent("embeddium")
                    || isModPresent("rubidium");
        }
        return sodiumLoaded;
    }

    /** Returns {@code true} if Entity Culling is loaded. */
    public static boolean isEntityCullingLoaded() {
        if (entityCullingLoaded == null) {
            entityCullingLoaded = isModPresent("entityculling");
        }
        return entityCullingLoaded;
    }

    /** Returns {@code true} if Iris or Oculus is loaded. */
    public static boolean isIrisLoaded() {
        if (irisLoaded == null) {
            irisLoaded = isModPresent("iris")
                    || isModPresent("oculus");
        }
        return irisLoaded;
    }

    /** Returns {@code true} if Create is loaded. */
    public static boolean isCreateLoaded() {
        if (createLoaded == null) {
            createLoaded = isModPresent("create");
        }
        return createLoaded;
    }

    /** Returns {@code true} if Xaero's Minimap is loaded. */
    public static boolean isXaerosMinimapLoaded() {
        if (xaerosMinimapLoaded == null) {
            // Either the minimap or the world map id sets this flag.
            xaerosMinimapLoaded = isModPresent("xaerominimap")
                    || isModPresent("xaeroworldmap");
        }
        return xaerosMinimapLoaded;
    }

    /** Returns {@code true} if Distant Horizons is loaded. */
    public static boolean isDistantHorizonsLoaded() {
        if (distantHorizonsLoaded == null) {
            distantHorizonsLoaded = isModPresent("distanthorizons");
        }
        return distantHorizonsLoaded;
    }

    // ── Logging ───────────────────────────────────────────────────────────

    /**
     * Logs each detected compat mod.
     */
    public static void logDetectedMods() {
        // Each check caches its flag on first use, so logging also fixes every flag at this point.
        if (isSodiumLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Sodium detected — using compat rendering path");
        }
        if (isEntityCullingLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Entity Culling detected — culling disabled during portal rendering");
        }
        if (isIrisLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Iris/Oculus detected — shader compat active");
        }
        if (isCreateLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Create detected — contraption portal compat active");
        }
        if (isXaerosMinimapLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Xaero's Minimap detected");
        }
        if (isDistantHorizonsLoaded()) {
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Distant Horizons detected — LODs may render through portals");
        }
    }

    private static boolean isModPresent(String modId) {
        try {
            // Any exception from ModList, for example when it is unavailable, is treated as the
            // mod being absent.
            return ModList.get().isLoaded(modId);
        } catch (Exception e) {
            return false;
        }
    }
}
