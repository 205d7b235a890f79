/*
 * On the server, every twentieth tick, this sends each player one wrapped time packet per distinct
 * dimension among its watched chunks. Each packet carries that level's game time and day time.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.SeamlessPacketRedirection;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;

/** Every second, sends each player the world time of the far-side dimensions it watches. */
public final class SeamlessWorldInfoSender {
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        // distinct means a player watching 25 chunks of one dimension gets one packet, not 25.
        server.getPlayerList().getPlayers().forEach(player -> SeamlessChunkTrackingGraph.watched(player).stream()
                .map(SeamlessChunkTrackingGraph.Watched::dimension).distinct().forEach(d -> {
                    var level = server.getLevel(d);
                    SeamlessChunkTrackingGraph.send(player, new SeamlessPacketRedirection.Payload(d.identifier().toString(),
                            new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime())));
                }));
    }
}
