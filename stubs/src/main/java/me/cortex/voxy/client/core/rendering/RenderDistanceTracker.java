// Stand-in for Voxy's render-distance tracker: the centre the loaded LOD area is kept around.
package me.cortex.voxy.client.core.rendering;

public class RenderDistanceTracker {
    public double centerX, centerZ;

    public boolean setCenterAndProcess(double x, double z) {
        boolean moved = x != centerX || z != centerZ;
        centerX = x;
        centerZ = z;
        return moved;
    }
}
