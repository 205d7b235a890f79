package com.milelor.seamlessportals.compat;

import com.milelor.seamlessportals.SeamlessPortalsConstants;

import java.lang.reflect.Field;

/**
 * Entity Culling compatibility — disables entity culling during portal rendering.
 *
 * <p>Entity Culling operates at the sub-render level (hiding individual entities)
 * and would skip entities that are inside the portal view but not in the main
 * camera frustum. Disabling it during portal rendering ensures correct display.</p>
 *
 * <p>The mod is checked lazily via ModList to avoid loading Entity Culling classes
 * when it's not installed.</p>
 */
public final class EntityCullingCompat {

    private EntityCullingCompat() {}

    private static boolean initialized = false;
    private static Field enabledField = null;
    private static boolean available = false;

    private static void init() {
        if (initialized) return;
        // Set before the lookup so a missing class or field is probed only once; later calls reuse
        // the cached result.
        initialized = true;

        try {
            Class<?> baseClass = Class.forName(
                    "dev.tr7zw.entityculling.versionless.EntityCullingVersionlessBase");
            enabledField = baseClass.getDeclaredField("enabled");
            enabledField.setAccessible(true);
            available = true;
            SeamlessPortalsConstants.LOGGER.info(
                    "[COMPAT] Entity Culling toggle field found — will disable culling during portal rendering");
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            available = false;
            SeamlessPortalsConstants.LOGGER.debug(
                    "[COMPAT] Entity Culling not found or field changed: {}", e.getMessage());
        }
    }

    /**
     * Temporarily disables Entity Culling. Returns the previous state for restoration.
     * Returns {@code true} (i.e., "was enabled") if disabling wasn't possible.
     */
    public static boolean disable() {
        if (!ModCompat.isEntityCullingLoaded()) return true; // not installed, no-op
        init();
        if (!available) return true;

        try {
            // The field is static, so the receiver is null. Returning the read value lets restore
            // put back whatever it held, including false.
            boolean was = enabledField.getBoolean(null);
            enabledField.setBoolean(null, false);
            return was;
        } catch (Exception e) {
            // A failed read reports true, so a later restore(true) re-enables culling.
            return true;
        }
    }

    /**
     * Restores Entity Culling to the previous enabled state.
     */
    public static void restore(boolean previousState) {
        // Does not call init, so if disable never ran, available is still false and this is a
        // no-op.
        if (!available) return;
        try {
            enabledField.setBoolean(null, previousState);
        } catch (Exception ignored) {
        }
    }
}
