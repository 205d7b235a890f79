package velretix.imm_ptl.core.compat.iris_compatibility;

import com.milelor.seamlessportals.compat.IrisCompat;

import net.irisshaders.iris.Iris;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

// Iris is reached only once isShaders() is true, which needs Iris loaded.
public class IrisInterface {
    public static class Invoker {
        public boolean isShaders() {
            return IrisCompat.isShadersActive();
        }

        // the shader pipeline of the renderer's dimension
        public Object getPipeline(LevelRenderer renderer) {
            ClientLevel level = renderer.getLevel();
            return level == null ? null : Iris.getPipeline(level.dimension());
        }

        public Object getCurrentPipeline() {
            return Iris.getPipelineNullable();
        }
    }

    public static Invoker invoker = new Invoker();
}
