package com.milelor.seamlessportals.compat;

import com.milelor.seamlessportals.SeamlessPortalsConstants;

import java.lang.reflect.Method;

/**
 * Iris/Oculus shader compatibility — detects active shader packs.
 *
 * <p>When a shader pack is active, the portal clip plane is skipped.</p>
 *
 * <p>Uses reflection on {@code IrisApi.getInstance().isShaderPackInUse()}.
 * Supports both the {@code net.irisshaders.iris} and legacy
 * ({@code net.coderbot.iris}) package paths.</p>
 */
public final class IrisCompat {

    private IrisCompat() {}

    private static boolean initialized = false;
    private static Object apiInstance = null;
    private static Method shaderCheckMethod = null;

    /**
     * Returns {@code true} if Iris/Oculus is loaded AND a shader pack is currently active.
     */
    public static boolean isShadersActive() {
        if (!ModCompat.isIrisLoaded()) return false;
        init();
        if (shaderCheckMethod == null) return false;
        try {
            // A null result fails on unboxing inside the try and is reported as false.
            return (Boolean) shaderCheckMethod.invoke(apiInstance);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns {@code true} if the clip plane should be skipped entirely (shaders active).
     */
    public static boolean shouldSkipClipPlane() {
        return isShadersActive();
    }

    private static void init() {
        if (initialized) return;
        // Marked before the search so a missing API is probed only once; every later call then
        // returns false.
        initialized = true;

        // Tried in order and the first match wins, so the current package path takes precedence
        // over the legacy one.
        String[] apiClasses = {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi",
        };

        for (String className : apiClasses) {
            try {
                Class<?> apiClass = Class.forName(className);
                Method getInstance = apiClass.getMethod("getInstance");
                apiInstance = getInstance.invoke(null);
                // Looked up on the runtime class of the instance, not on the API class.
                shaderCheckMethod = apiInstance.getClass().getMethod("isShaderPackInUse");
                SeamlessPortalsConstants.LOGGER.info(
                        "[COMPAT] Iris shader detection active via {}", className);
                return;
            } catch (Exception ignored) {
            }
        }

        SeamlessPortalsConstants.LOGGER.debug(
                "[COMPAT] Iris API not found — will assume shaders inactive");
    }
}
