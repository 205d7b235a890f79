// Stand-in for NeoForge's ModList: the mods the host was started with (none by default).
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> mods = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * NeoForge's ModList has no such setter.
     */
    public void setLoadedMods(Set<String> mods) {
        this.mods = Set.copyOf(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
