// Stand-in for Iris's public API: whether a shader pack is in use and whether the shadow pass
// renders, both settable.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    public boolean shaderPackInUse, renderingShadowPass;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the public field set on this object, whereas Iris reports whether a shader pack is
     * actually active.
     */
    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public boolean isRenderingShadowPass() {
        return renderingShadowPass;
    }
}
