/*
 * Plain static flags with getters. SeamlessPacketRedirection sets worldSwitched only while one
 * packet is being handled.
 */
package velretix.imm_ptl.core;

// Set by the mod's client while it makes a cached level, and while a packet is redirected to one.
public class ClientWorldLoader {
    public static boolean creatingClientWorld, worldSwitched;

    public static boolean getIsCreatingClientWorld() { return creatingClientWorld; }
    public static boolean getIsWorldSwitched() { return worldSwitched; }
}
