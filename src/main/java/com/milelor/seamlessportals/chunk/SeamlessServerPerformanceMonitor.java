/*
 * On the server, each tick refreshes a flag that SeamlessChunkDataSync reads to cut its budget.
 * The flag compares the mean tick time with 50 ms, which is one tick at 20 ticks a second.
 */
package com.milelor.seamlessportals.chunk;

import net.minecraft.server.MinecraftServer;

/** The server is behind while its mean tick takes over 50 ms. */
public final class SeamlessServerPerformanceMonitor {
    static volatile boolean behind;

    public static void tick(MinecraftServer server) {
        behind = server.getAverageTickTimeNanos() > 50_000_000L;
    }
}
