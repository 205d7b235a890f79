/*
 * Mixin accessor that exposes the extractor's levelRenderer field for reading, so code can find
 * which renderer an extractor is bound to.
 */
package com.milelor.seamlessportals.mixin.client;

import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the LevelRenderer that Minecraft's level extractor works through. */
@Mixin(LevelExtractor.class)
public interface LevelExtractorAccessor {

    @Accessor("levelRenderer")
    LevelRenderer seamlessportals$getLevelRenderer();
}
