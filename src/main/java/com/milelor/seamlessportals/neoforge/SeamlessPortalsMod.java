/*
 * Acts as the NeoForge entry point and connects the mod's server systems to game events. The
 * constructor registers payload and client hooks on the mod bus and command, server lifecycle and
 * tick listeners on the game bus. It also initialises the loading-ticket and chunk-data-sync
 * systems once. While a server runs, each post-tick advances the chunk, entity, tracking, sync,
 * performance, world-info and link-readiness systems in turn, and stopping the server resets the
 * portal manager and clears the per-server state.
 */
package com.milelor.seamlessportals.neoforge;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.PortalChunkTracker;
import com.milelor.seamlessportals.chunk.PortalEntityTracker;
import com.milelor.seamlessportals.chunk.SeamlessChunkDataSync;
import com.milelor.seamlessportals.chunk.SeamlessChunkTrackingGraph;
import com.milelor.seamlessportals.chunk.SeamlessLinkReadinessTracker;
import com.milelor.seamlessportals.chunk.SeamlessLoadingTicket;
import com.milelor.seamlessportals.chunk.SeamlessServerPerformanceMonitor;
import com.milelor.seamlessportals.chunk.SeamlessWorldInfoSender;
import com.milelor.seamlessportals.neoforge.network.NeoForgePlatformHelper;
import com.milelor.seamlessportals.portal.PortalManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Main mod entry point for NeoPortals on NeoForge.
 * <p>
 * The {@code @Mod} annotation marks this as the mod constructor class.
 * NeoForge calls this constructor with the mod event bus; game events
 * are registered on {@link NeoForge#EVENT_BUS}.
 */
@Mod("neoportals")
public class SeamlessPortalsMod {

    /**
     * These trackers belong to this mod instance. They are ticked on every server tick and cleared
     * when the server stops, so the next server started in the same game reuses the same objects.
     */
    private final PortalChunkTracker chunkTracker = new PortalChunkTracker();
    private final PortalEntityTracker entityTracker = new PortalEntityTracker();

    /**
     * NeoForge supplies the mod event bus here, while game events go on NeoForge.EVENT_BUS.
     */
    public SeamlessPortalsMod(IEventBus modBus) {
        SeamlessPortalsConstants.LOGGER.info("NeoPortals initializing (NeoForge)");

        // Common events (mod bus)
        modBus.addListener(this::onRegisterPayloads);

        // Client events (mod bus)
        SeamlessPortalsClient.register(modBus);

        // Server events (game bus)
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);

        // Seamless chunk systems
        SeamlessLoadingTicket.init();
        SeamlessChunkDataSync.init();
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        NeoPortalsCommands.register(event.getDispatcher());
    }

    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        NeoForgePlatformHelper.registerPayloads(event);
    }

    private void onServerStarting(ServerStartingEvent event) {
        // Initialize server-side systems
        PortalManager.getServerInstance();
        NeoForgePlatformHelper.registerServerHandlers();
        // Chunk systems initialized in constructor (init())
        SeamlessPortalsConstants.LOGGER.info("NeoPortals server systems ready");
    }

    /**
     * This clears state only and unregisters no listeners, so the tick handlers stay attached for
     * any later server in the same game.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        PortalManager.resetServer();
        chunkTracker.clear();
        entityTracker.clear();
        SeamlessChunkTrackingGraph.cleanup();
        SeamlessChunkDataSync.clear();
        SeamlessLoadingTicket.clear();
    }

    /**
     * The Post phase runs after the server's own tick work, and the systems always advance in this
     * listed order.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        chunkTracker.tick(event.getServer());
        entityTracker.tick(event.getServer());
        SeamlessChunkTrackingGraph.tick(event.getServer());
        SeamlessChunkDataSync.tick(event.getServer());
        SeamlessServerPerformanceMonitor.tick(event.getServer());
        SeamlessWorldInfoSender.tick(event.getServer());
        SeamlessLinkReadinessTracker.tick(event.getServer());
    }
}
