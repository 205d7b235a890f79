package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A link is ready while its destination's chunk is loaded; every change is set and sent to all players. */
public final class SeamlessLinkReadinessTracker {

    private SeamlessLinkReadinessTracker() {}

    public static void tick(MinecraftServer server) {
        for (PortalLink link : PortalManager.getServerInstance().getAllLinksSnapshot()) {
            PortalInfo dest = link.getDestination();
            boolean ready = server.getLevel(dest.getDimension()).hasChunk(dest.getOrigin().getX() >> 4, dest.getOrigin().getZ() >> 4);
            if (ready == link.isLinkReady()) continue;
            link.setLinkReady(ready);
            ModPayloads.LinkReadinessPayload payload = new ModPayloads.LinkReadinessPayload(
                    link.getSource().getDimension().identifier().toString(), link.getSource().getOrigin(), ready);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlatformHelper.getInstance().sendToClient(player, payload);
            }
        }
    }
}
