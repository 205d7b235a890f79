// Stand-in for Minecraft's level extractor: it reads the level through one LevelRenderer, held privately.
package net.minecraft.client.renderer;

public class LevelExtractor {
    private final LevelRenderer levelRenderer;

    public LevelExtractor(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }
}
