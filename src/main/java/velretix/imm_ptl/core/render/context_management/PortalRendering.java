/*
 * Keeps a static stack of the portals being rendered. Push and pop must pair, because the first
 * push saves and disables entity culling, and only the pop that empties the stack restores it.
 */
package velretix.imm_ptl.core.render.context_management;

import com.milelor.seamlessportals.compat.EntityCullingCompat;
import com.milelor.seamlessportals.portal.PortalInfo;

import java.util.ArrayDeque;

// The portals being rendered, innermost first (the layer is their count); entity culling is off meanwhile.
public class PortalRendering {
    private static final ArrayDeque<PortalInfo> portals = new ArrayDeque<>();
    private static boolean cullingWasEnabled;

    public static void pushPortalLayer(PortalInfo portal) {
        if (portals.isEmpty()) cullingWasEnabled = EntityCullingCompat.disable();
        portals.push(portal);
    }

    public static void popPortalLayer() {
        // Popping an empty ArrayDeque throws NoSuchElementException, so an unmatched pop fails
        // before culling is touched.
        portals.pop();
        if (portals.isEmpty()) EntityCullingCompat.restore(cullingWasEnabled);
    }

    public static boolean isRendering() { return !portals.isEmpty(); }
    public static int getPortalLayer() { return portals.size(); }
    public static PortalInfo getRenderingPortal() { return portals.peek(); }
}
