// Stand-in for Voxy's viewport: one camera's LOD render state, deleted when no longer used.
package me.cortex.voxy.client.core.rendering;

public class Viewport<A> {
    public boolean deleted;

    public void delete() {
        deleted = true;
    }
}
