/*
 * Routes Iris queries through a replaceable static invoker. getPipeline returns null when the
 * renderer has no level, and otherwise the Iris pipeline for that level's dimension;
 * getCurrentPipeline may also return null.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import com.milelor.seamlessportals.compat.IrisCompat;

import net.irisshaders.iris.Iris;
import net.minecraft.client.renderer.LevelRenderer;

// The pipeline methods touch Iris: call them only once isShaders() is true.
public class IrisInterface {
    public static Invoker invoker = new Invoker();

    public static class Invoker {
        public boolean isShaders() { return IrisCompat.isShadersActive(); }

        public Object getPipeline(LevelRenderer renderer) {
            return renderer.getLevel() == null ? null : Iris.getPipeline(renderer.getLevel().dimension());
        }

        public Object getCurrentPipeline() { return Iris.getPipelineNullable(); }
    }
}
