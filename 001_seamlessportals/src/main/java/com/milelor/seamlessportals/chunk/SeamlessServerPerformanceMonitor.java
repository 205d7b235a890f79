package com.milelor.seamlessportals.chunk;

import net.minecraft.server.MinecraftServer;

/** Measures the server's tick time and says whether the server is behind. */
public final class SeamlessServerPerformanceMonitor {

    /** A tick budget of 50 ms: a mean above it means the server falls behind. */
    static final long BEHIND_NANOS = 50_000_000L;

    private static volatile boolean behind;

    private SeamlessServerPerformanceMonitor() {}

    public static void tick(MinecraftServer server) {
        behind = server.getAverageTickTimeNanos() > BEHIND_NANOS;
    }

    public static boolean isBehind() {
        return behind;
    }
}
