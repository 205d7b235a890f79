// Stand-in for Minecraft's ClientLevel: a level on the client, holding only the chunks it was given.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public int getChunkCount() {
        return chunks.size();
    }

    public void dropChunk(int x, int z) {
        chunks.remove(net.minecraft.world.level.ChunkPos.asLong(x, z));
    }
}
