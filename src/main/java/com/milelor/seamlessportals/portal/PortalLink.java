/*
 * Pairs a source and a destination PortalInfo. Only the readiness flag can change after
 * construction, and it is volatile so a change made on one thread is seen by readers on others.
 */
package com.milelor.seamlessportals.portal;

/** A one-way link from a source portal to a destination portal, with its readiness. */
public final class PortalLink {

    private final PortalInfo source;
    private final PortalInfo destination;
    private volatile boolean linkReady;

    public PortalLink(PortalInfo source, PortalInfo destination, boolean linkReady) {
        this.source = source;
        this.destination = destination;
        this.linkReady = linkReady;
    }

    public PortalInfo getSource() { return source; }
    public PortalInfo getDestination() { return destination; }
    public boolean isLinkReady() { return linkReady; }
    public void setLinkReady(boolean ready) { this.linkReady = ready; }
}
