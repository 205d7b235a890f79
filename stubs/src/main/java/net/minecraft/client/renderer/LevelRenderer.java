// Stand-in for Minecraft's LevelRenderer: no drawing; it keeps its level and a section compile queue
// (dirty -> scheduled -> compiled), advanced by scheduleCompiles, pollCompiled and tick; with Sodium's renderer.
package net.minecraft.client.renderer;

import java.util.*;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.world.WorldRendererExtended;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class LevelRenderer implements WorldRendererExtended {
    private final SodiumWorldRenderer sodiumRenderer = new SodiumWorldRenderer();
    private ClientLevel level;
    private final Set<BlockPos> dirty = new LinkedHashSet<>(), scheduled = new LinkedHashSet<>(), compiled = new LinkedHashSet<>();
    private int ticks;

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setSectionDirty(int sx, int sy, int sz) {
        // Only records the section, whereas Minecraft marks its render data for rebuilding; here
        // nothing counts as compiled until scheduleCompiles and then pollCompiled have run.
        dirty.add(new BlockPos(sx, sy, sz));
    }

    public int scheduleCompiles() {
        int n = dirty.size();
        scheduled.addAll(dirty);
        dirty.clear();
        return n;
    }

    public int pollCompiled() {
        int n = scheduled.size();
        compiled.addAll(scheduled);
        scheduled.clear();
        return n;
    }

    public boolean isSectionCompiled(int sx, int sy, int sz) {
        return compiled.contains(new BlockPos(sx, sy, sz));
    }

    public int getTicks() {
        return ticks;
    }

    @Override
    public SodiumWorldRenderer sodium$getWorldRenderer() {
        return sodiumRenderer;
    }

    public void tick() {
        ticks++;
    }
}
