/*
 * On the server, this acts on a crossing the client reports. It looks for the link whose source
 * has that id, lies in the player's dimension and overlaps the player's box, teleports the player
 * through it, and flags the player as just teleported.
 */
package com.milelor.seamlessportals.entity;

import com.milelor.seamlessportals.portal.PortalManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Crossings the client reports, carried out only when the player is at that portal. */
public final class SeamlessServerTeleport {

    public static void handleClientInitiatedCrossing(ServerPlayer player, UUID portalId) {
        for (var link : PortalManager.getServerInstance().getAllLinksSnapshot()) {
            var src = link.getSource();
            // Stops at the first link that teleports; a teleport that fails falls through to the
            // later links.
            if (src.getPortalId().equals(portalId) && src.getDimension().equals(player.level().dimension())
                    && EntityPortalCollision.touches(player, src) && PortalTeleporter.teleportEntity(player, link)) {
                ((SeamlessTeleportState) player).neoportals$setJustTeleported(true);
                return;
            }
        }
    }
}
