/*
 * Holds a static frame counter that other render code reads.
 */
package velretix.imm_ptl.core.render.context_management;

public class RenderStates {
    // incremented once a client frame
    public static int frameIndex;
}
