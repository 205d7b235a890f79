package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Crossings the client reports: carried out only when the player really is at that portal. */
public final class SeamlessServerTeleport {

    private SeamlessServerTeleport() {}

    public static void handleClientInitiatedCrossing(ServerPlayer player, UUID portalId) {
        for (PortalLink link : PortalManager.getServerInstance().getAllLinksSnapshot()) {
            PortalInfo src = link.getSource();
            if (src.getPortalId().equals(portalId) && src.getDimension().equals(player.level().dimension())
                    && EntityPortalCollision.touches(player, src) && PortalTeleporter.teleportEntity(player, link)) {
                ((SeamlessTeleportState) player).neoportals$setJustTeleported(true);
                return;
            }
        }
    }
}
