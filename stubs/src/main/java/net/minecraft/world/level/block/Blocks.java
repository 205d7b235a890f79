// Stand-in for Minecraft's Blocks: the few blocks a portal needs.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block OBSIDIAN = new Block("obsidian");
    public static final Block NETHER_PORTAL = new Block("nether_portal");
}
