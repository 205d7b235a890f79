package velretix.imm_ptl.core;

// Set by part 001's client while it makes a cached client level (creatingClientWorld) and while a
// redirected packet has another level switched in (worldSwitched).
public class ClientWorldLoader {
    public static boolean creatingClientWorld, worldSwitched;

    public static boolean getIsCreatingClientWorld() {
        return creatingClientWorld;
    }

    public static boolean getIsWorldSwitched() {
        return worldSwitched;
    }
}
