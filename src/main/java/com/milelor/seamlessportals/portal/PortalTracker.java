/*
 * Holds one dimension's portals by id in a concurrent map. Every lookup scans all portals, so its
 * cost grows with the count, and only this package can add or remove entries.
 */
package com.milelor.seamlessportals.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** The portals of one dimension. */
public final class PortalTracker {

    private final Map<UUID, PortalInfo> portals = new ConcurrentHashMap<>();

    public int getPortalCount() {
        return portals.size();
    }

    /** Portals whose origin lies within {@code range} blocks of {@code center}. */
    public List<PortalInfo> getPortalsInRange(BlockPos center, double range) {
        List<PortalInfo> result = new ArrayList<>();
        for (PortalInfo p : portals.values()) {
            // Comparing squared values avoids a square root, e.g. range 16 keeps origins with
            // distSqr up to 256.
            if (p.getOrigin().distSqr(center) <= range * range) result.add(p);
        }
        return result;
    }

    public Optional<PortalInfo> getPortalAt(BlockPos pos) {
        // The map has no order, so if openings overlap, which one is returned is not fixed.
        return portals.values().stream().filter(p -> p.contains(pos)).findFirst();
    }

    void add(PortalInfo portal) {
        portals.put(portal.getPortalId(), portal);
    }

    boolean remove(PortalInfo portal) {
        return portals.remove(portal.getPortalId()) != null;
    }
}
