// Stand-in for Voxy's Iris helper: whether Iris is rendering its shadow pass.
package me.cortex.voxy.client.core.util;

import net.irisshaders.iris.api.v0.IrisApi;

public class IrisUtil {
    public static boolean irisShadowActive() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }
}
