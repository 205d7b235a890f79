package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.portal.PortalDetector;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;

/** Every tick, hands the nether_portal blocks of the loaded chunks around each player to {@link PortalDetector}. */
public class PortalChunkTracker {
    public void tick(MinecraftServer server) {
        int r = ServerChunkCache.VIEW_DISTANCE * 16;
        server.getPlayerList().getPlayers().forEach(player -> {
            var p = player.blockPosition();
            PortalDetector.detect(player.level(), p.offset(-r, 0, -r), p.offset(r, 0, r));
        });
    }

    public void clear() {}
}
