/*
 * Keeps portals in one PortalTracker per dimension and links keyed by source portal id, both in
 * concurrent maps. The server instance is made lazily and dropped by resetServer, so the next
 * getServerInstance starts empty; the client instance lasts the whole run. Position lookups go
 * through the tracker first and then the link map by the found portal's id.
 */
package com.milelor.seamlessportals.portal;

import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The portal and link registry: one for the server, one for the client. */
public final class PortalManager {

    private static PortalManager serverInstance;
    private static final PortalManager CLIENT_INSTANCE = new PortalManager();

    private final Map<ResourceKey<Level>, PortalTracker> trackers = new ConcurrentHashMap<>();
    /** Links by their source portal's id: one link leaves each portal. */
    private final Map<UUID, PortalLink> links = new ConcurrentHashMap<>();

    /**
     * Synchronized with resetServer, so two first callers cannot build two server registries.
     */
    public static synchronized PortalManager getServerInstance() {
        if (serverInstance == null) serverInstance = new PortalManager();
        return serverInstance;
    }

    public static synchronized void resetServer() {
        serverInstance = null;
    }

    public static PortalManager getClientInstance() {
        return CLIENT_INSTANCE;
    }

    public PortalTracker getTracker(ResourceKey<Level> dimension) {
        // computeIfAbsent makes an empty tracker on first use, so even a read-only lookup adds an
        // entry for the dimension.
        return trackers.computeIfAbsent(dimension, d -> new PortalTracker());
    }

    public void registerPortal(PortalInfo portal) {
        getTracker(portal.getDimension()).add(portal);
    }

    public void registerLink(PortalLink link) {
        // The key is the portal id, not the position, so two PortalInfo objects sharing an origin
        // keep separate links.
        links.put(link.getSource().getPortalId(), link);
    }

    public Collection<PortalLink> getAllLinksSnapshot() {
        // An unmodifiable copy, so callers can iterate it while links are added or removed.
        return List.copyOf(links.values());
    }

    public Optional<PortalLink> getLinkAt(ResourceKey<Level> dimension, BlockPos pos) {
        // Empty when no portal covers pos. A covering portal with no link maps to null, which
        // Optional.map also turns into empty.
        return getTracker(dimension).getPortalAt(pos).map(p -> links.get(p.getPortalId()));
    }

    public PortalLink getLinkBySource(ResourceKey<Level> dimension, BlockPos origin) {
        // A linear scan matching the dimension and the exact origin, not containment; null when no
        // link matches.
        for (PortalLink link : links.values()) {
            if (link.getSource().getDimension().equals(dimension) && link.getSource().getOrigin().equals(origin)) return link;
        }
        return null;
    }

    /** Removes the portal and every link that leaves or reaches it. */
    public void unregisterPortal(PortalInfo portal) {
        getTracker(portal.getDimension()).remove(portal);
        links.values().removeIf(l -> l.getSource().getPortalId().equals(portal.getPortalId())
                || l.getDestination().getPortalId().equals(portal.getPortalId()));
    }

    /** Sends the player every link whose source lies in the dimension. */
    public void sendDimensionLinksToPlayer(ResourceKey<Level> dimension, ServerPlayer player) {
        // Each link goes out with its current readiness, whereas PortalDetector's broadcast of a
        // new link always sends false.
        for (PortalLink link : links.values()) {
            if (link.getSource().getDimension().equals(dimension)) {
                PlatformHelper.getInstance().sendToClient(player,
                        new ModPayloads.PortalLinkPayload(link.getSource(), link.getDestination(), link.isLinkReady()));
            }
        }
    }
}
