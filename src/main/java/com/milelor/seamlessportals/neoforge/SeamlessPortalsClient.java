/*
 * Sets up the NeoForge client side once the mod is constructed. register only hooks client setup
 * on the mod bus. Setup then registers client packet handlers, logs detected mods, installs the
 * Voxy bridge when that mod is present, and adds a per-tick listener on the game bus. Because that
 * listener is added inside setup, the tick work only starts after setup has run. Each client tick
 * then pushes queued remote-chunk and snapshot data through the cached portal worlds in a fixed
 * sequence.
 */
package com.milelor.seamlessportals.neoforge;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.client.PortalWorldManager;
import com.milelor.seamlessportals.compat.ModCompat;
import com.milelor.seamlessportals.neoforge.network.NeoForgePlatformHelper;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;

/**
 * Client-side initialization for NeoPortals on NeoForge.
 * <p>
 * Registers client packet handlers and the client tick listener.
 * Registered from the {@link SeamlessPortalsMod} constructor.
 */
public class SeamlessPortalsClient {

    /**
     * Register client-side event subscriptions on the mod event bus.
     */
    public static void register(IEventBus modBus) {
        // FMLClientSetupEvent fires only on a physical client, so nothing beyond this listener is
        // registered on a dedicated server.
        modBus.addListener(SeamlessPortalsClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        SeamlessPortalsConstants.LOGGER.info("NeoPortals client initializing (NeoForge)");

        // Register client-side packet handlers
        NeoForgePlatformHelper.registerClientHandlers();

        // Client tick event
        NeoForge.EVENT_BUS.addListener(SeamlessPortalsClient::onClientTick);

        // Log detected compat mods
        ModCompat.logDetectedMods();
        // The Voxy hook is replaced only when a mod with the id "voxy" is loaded, and otherwise
        // the existing invoker stays as it is.
        if (ModList.get().isLoaded("voxy")) VoxyInterface.invoker = new VoxyInterface.OnVoxyPresent();

        SeamlessPortalsConstants.LOGGER.info("NeoPortals client ready");
    }

    /**
     * Runs after each client tick in a fixed order. Incoming chunk data reaches the cached levels
     * first, then snapshots are fed in and compilation advances, then time and entities are
     * updated, and light and renderers are updated last.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        // Drain pending chunk feeds into cached ClientLevels
        RemoteChunkManager.drainPending();

        // Feed pending snapshots into the compile pipeline
        PortalWorldManager.drainPendingFeeds();

        // Advance the pipeline: schedule compilations, poll completions
        PortalWorldManager.advanceCompilePipelines();

        // Sync day/night time from player level to cached ClientLevels
        PortalWorldManager.syncTimeToCachedLevels();

        // Feed entity snapshots into cached portal worlds
        PortalWorldManager.tickCachedEntities();

        // Update lightmap + advance chunk renderers
        PortalWorldManager.tickCachedLightAndRenderers();
    }
}
