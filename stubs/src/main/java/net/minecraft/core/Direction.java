// Stand-in for Minecraft's Direction: only its Axis is used.
package net.minecraft.core;

public enum Direction {
    /**
     * No constants are declared here, unlike Minecraft's Direction, which has six faces; only Axis
     * exists.
     */
    ;

    public enum Axis { X, Y, Z }
}
