/*
 * One plain static flag, with no synchronization, for render code to read and write.
 */
package velretix.imm_ptl.core.render;

public class SecondaryWorldRenderCore {
    // true while a secondary renderer extracts a far-side level
    public static boolean isDestExtracting;
}
