package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.network.SeamlessPacketRedirection;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Every second, sends each player the world time of the far-side dimensions it watches. */
public final class SeamlessWorldInfoSender {

    static final int INTERVAL = 20;

    private SeamlessWorldInfoSender() {}

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SeamlessChunkTrackingGraph.watched(player).stream().map(SeamlessChunkTrackingGraph.Watched::dimension).distinct()
                    .forEach(dim -> {
                        ServerLevel level = server.getLevel(dim);
                        PlatformHelper.getInstance().sendToClient(player, new SeamlessPacketRedirection.Payload(dim.identifier().toString(),
                                new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime())));
                    });
        }
    }
}
