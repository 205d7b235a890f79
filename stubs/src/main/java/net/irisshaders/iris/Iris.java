// Stand-in for Iris's pipeline manager: a shader pipeline per dimension, and the current one.
package net.irisshaders.iris;

import java.util.*;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Iris {
    private static final Map<ResourceKey<Level>, Object> pipelines = new HashMap<>();
    private static Object current;

    public static Object preparePipeline(ResourceKey<Level> dimension) {
        return current = pipelines.computeIfAbsent(dimension, d -> new Object());
    }

    public static Object getPipeline(ResourceKey<Level> dimension) {
        return pipelines.get(dimension);
    }

    public static Object getPipelineNullable() {
        return current;
    }
}
