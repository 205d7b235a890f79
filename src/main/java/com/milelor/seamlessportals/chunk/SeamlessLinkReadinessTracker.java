/*
 * On the server, each tick checks whether each link's destination chunk is loaded. When that
 * differs from the link's stored flag, it updates the flag and broadcasts the new value, keyed by
 * the source's dimension and origin.
 */
package com.milelor.seamlessportals.chunk;

import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import net.minecraft.server.MinecraftServer;

/** A link is ready while its destination's chunk is loaded; each change is set and sent to every player. */
public final class SeamlessLinkReadinessTracker {
    public static void tick(MinecraftServer server) {
        for (PortalLink link : PortalManager.getServerInstance().getAllLinksSnapshot()) {
            var d = link.getDestination().getOrigin();
            // Only the chunk holding the destination origin is checked; the shift maps block x 17
            // to chunk 1.
            boolean ready = server.getLevel(link.getDestination().getDimension()).hasChunk(d.getX() >> 4, d.getZ() >> 4);
            // Unchanged links are skipped, so a payload goes out only when readiness changes, not
            // on every tick.
            if (ready == link.isLinkReady()) continue;
            link.setLinkReady(ready);
            var s = link.getSource();
            var payload = new ModPayloads.LinkReadinessPayload(s.getDimension().identifier().toString(), s.getOrigin(), ready);
            // Sent to every online player, not only to those near the link.
            server.getPlayerList().getPlayers().forEach(p -> SeamlessChunkTrackingGraph.send(p, payload));
        }
    }
}
