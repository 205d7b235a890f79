/*
 * Connects the mod's networking to NeoForge. Outbound payloads are wrapped in vanilla custom
 * payload packets. The static registerPayloads overload binds each payload TYPE to its codec and a
 * handler when NeoForge fires its registration event. Every active handler calls enqueueWork, so
 * that its effect runs on the game's main thread and not on the network thread. The handler then
 * passes the payload or its fields to a client-side or server-side component of the mod. The
 * no-argument registerPayloads is empty, so payloads are registered only if the event overload is
 * subscribed to the event.
 */
package com.milelor.seamlessportals.neoforge.network;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.RemoteBlockUpdater;
import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.chunk.RemoteEntityApplier;
import com.milelor.seamlessportals.client.SeamlessClientTeleport;
import com.milelor.seamlessportals.entity.SeamlessServerTeleport;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.network.SeamlessPacketRedirection;
import com.milelor.seamlessportals.portal.PortalDetector;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge implementation of the network {@link PlatformHelper} interface.
 *
 * <p>Wraps the NeoForge API (payload registration via {@code RegisterPayloadHandlersEvent})
 * and sends outbound payloads as vanilla custom payload packets over the connection.</p>
 */
public class NeoForgePlatformHelper implements PlatformHelper {

    @Override
    public void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        // The payload goes out unchanged. The codec registered for its TYPE in registerPayloads
        // encodes it, so any payload sent here needs a playToClient registration.
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // The client has no connection when it is not in a game, for example on the title screen.
        // In that case the payload is dropped silently, with no queueing and no error.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.send(new ServerboundCustomPayloadPacket(payload));
        }
    }

    /**
     * Callers that use only the interface method get no registration at all. The event overload
     * below does the real work.
     */
    @Override
    public void registerPayloads() {
        // Payloads are registered through the static registerPayloads(RegisterPayloadHandlersEvent) overload.
    }

    /**
     * Registers all NeoForge payload codecs and handlers.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The "neoportals" namespace and the "1.0.0" version identify this payload set on both
        // sides. Changing either one changes what the other side must register to match.
        final PayloadRegistrar registrar = event.registrar("neoportals").versioned("1.0.0");

        // --- Server -> Client payloads ---

        registrar.playToClient(
                ModPayloads.PortalSyncPayload.TYPE,
                ModPayloads.PortalSyncPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Received payloads are ignored.
                }
        );

        // Chunk payloads carry a dimension id and chunk X/Z coordinates. Their handlers pass these
        // unchanged to RemoteChunkManager, one call for load data and one for unload.
        registrar.playToClient(
                ModPayloads.RemoteChunkDataPayload.TYPE,
                ModPayloads.RemoteChunkDataPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleRemoteChunkData
        );

        registrar.playToClient(
                ModPayloads.RemoteChunkUnloadPayload.TYPE,
                ModPayloads.RemoteChunkUnloadPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleRemoteChunkUnload
        );

        registrar.playToClient(
                ModPayloads.PortalLinkPayload.TYPE,
                ModPayloads.PortalLinkPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handlePortalLink
        );

        // Movement corrections from the server go to the client teleport code, not to the remote
        // entity handlers.
        registrar.playToClient(
                ModPayloads.ClientboundSeamlessMovePayload.TYPE,
                ModPayloads.ClientboundSeamlessMovePayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleSeamlessMove
        );

        registrar.playToClient(
                ModPayloads.RemoteBlockUpdatePayload.TYPE,
                ModPayloads.RemoteBlockUpdatePayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleRemoteBlockUpdate
        );

        // The five remote-entity payload types (add, move, remove, data, equipment) each map to
        // one RemoteEntityApplier method, which receives the whole payload.
        registrar.playToClient(
                ModPayloads.RemoteEntityAddPayload.TYPE,
                ModPayloads.RemoteEntityAddPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleEntityAdd
        );

        registrar.playToClient(
                ModPayloads.RemoteEntityMovePayload.TYPE,
                ModPayloads.RemoteEntityMovePayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleEntityMove
        );

        registrar.playToClient(
                ModPayloads.RemoteEntityRemovePayload.TYPE,
                ModPayloads.RemoteEntityRemovePayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleEntityRemove
        );

        registrar.playToClient(
                ModPayloads.RemoteEntityDataPayload.TYPE,
                ModPayloads.RemoteEntityDataPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleEntityData
        );

        registrar.playToClient(
                ModPayloads.RemoteEntityEquipmentPayload.TYPE,
                ModPayloads.RemoteEntityEquipmentPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleEntityEquipment
        );

        registrar.playToClient(
                ModPayloads.PortalUnregisterPayload.TYPE,
                ModPayloads.PortalUnregisterPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handlePortalUnregister
        );

        registrar.playToClient(
                ModPayloads.LinkReadinessPayload.TYPE,
                ModPayloads.LinkReadinessPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleLinkReadiness
        );

        // This registration takes its codec from SeamlessPacketRedirection's own CODEC constant
        // instead of a ModPayloads STREAM_CODEC.
        registrar.playToClient(
                SeamlessPacketRedirection.Payload.TYPE,
                SeamlessPacketRedirection.Payload.CODEC,
                NeoForgePlatformHelper::handlePacketRedirection
        );

        // --- Client -> Server payloads ---

        registrar.playToServer(
                ModPayloads.PortalTeleportPayload.TYPE,
                ModPayloads.PortalTeleportPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Received payloads are ignored.
                }
        );

        // Besides the ignored teleport payload, the server acts on only two client requests:
        // portal data for a dimension, and a portal crossing.
        registrar.playToServer(
                ModPayloads.RequestPortalDataPayload.TYPE,
                ModPayloads.RequestPortalDataPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleRequestPortalData
        );

        registrar.playToServer(
                ModPayloads.ClientPortalCrossingPayload.TYPE,
                ModPayloads.ClientPortalCrossingPayload.STREAM_CODEC,
                NeoForgePlatformHelper::handleClientCrossing
        );

        SeamlessPortalsConstants.LOGGER.info("NeoForge network payloads registered");
    }

    // ================================================================
    //  Handler registration methods
    // ================================================================

    /** Logs that server-side handlers are ready. The actual handlers are
     *  registered in {@link #registerPayloads(RegisterPayloadHandlersEvent)}. */
    public static void registerServerHandlers() {
        SeamlessPortalsConstants.LOGGER.info("NeoForge server handlers ready");
    }

    /** Logs that client-side handlers are ready. The actual handlers are
     *  registered in {@link #registerPayloads(RegisterPayloadHandlersEvent)}. */
    public static void registerClientHandlers() {
        SeamlessPortalsConstants.LOGGER.info("NeoForge client handlers ready");
    }

    // ================================================================
    //  Payload handlers
    // ================================================================

    private static void handleRequestPortalData(
            ModPayloads.RequestPortalDataPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // For a serverbound payload, ctx.player() is the sender. The cast to ServerPlayer
            // holds because this handler is registered only through playToServer.
            ServerPlayer player = (ServerPlayer) ctx.player();
            String dimId = payload.dimensionId();
            ResourceKey<Level> dimension;
            // Only the three vanilla dimension ids are recognised. For example,
            // "minecraft:the_nether" maps to Level.NETHER, but any other id, including a modded
            // dimension, returns early and the player gets no reply.
            if ("minecraft:overworld".equals(dimId)) {
                dimension = Level.OVERWORLD;
            } else if ("minecraft:the_nether".equals(dimId)) {
                dimension = Level.NETHER;
            } else if ("minecraft:the_end".equals(dimId)) {
                dimension = Level.END;
            } else {
                return;
            }
            // The server-side manager answers only the requesting player, and only with links for
            // the dimension that was asked for.
            PortalManager.getServerInstance().sendDimensionLinksToPlayer(dimension, player);
        });
    }

    private static void handleClientCrossing(
            ModPayloads.ClientPortalCrossingPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // The client sends only a portal id. What the crossing does is decided on the server
            // by SeamlessServerTeleport, for the player who sent it.
            SeamlessServerTeleport.handleClientInitiatedCrossing(player, payload.portalId());
        });
    }

    private static void handleRemoteChunkData(
            ModPayloads.RemoteChunkDataPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // Raw chunk bytes are passed through still encoded. Decoding happens inside
            // RemoteChunkManager on the main thread, because of enqueueWork.
            RemoteChunkManager.handleChunkData(
                    payload.dimensionId(), payload.chunkX(), payload.chunkZ(),
                    payload.chunkData());
        });
    }

    private static void handleRemoteChunkUnload(
            ModPayloads.RemoteChunkUnloadPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            RemoteChunkManager.handleChunkUnload(
                    payload.dimensionId(), payload.chunkX(), payload.chunkZ());
        });
    }

    private static void handlePortalLink(
            ModPayloads.PortalLinkPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // The whole link payload goes to PortalDetector, which applies the server's link data
            // on the client.
            PortalDetector.handlePortalLinkFromServer(payload);
        });
    }

    private static void handleSeamlessMove(
            ModPayloads.ClientboundSeamlessMovePayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            SeamlessClientTeleport.handleServerReconcile(payload);
        });
    }

    private static void handleRemoteBlockUpdate(
            ModPayloads.RemoteBlockUpdatePayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // The position and the block state are passed in their packed forms. Unpacking them is
            // left to RemoteBlockUpdater.
            RemoteBlockUpdater.apply(
                    payload.dimensionId(), payload.packedPos(), payload.blockStateId());
        });
    }

    private static void handleEntityAdd(
            ModPayloads.RemoteEntityAddPayload payload,
            IPayloadContext ctx
    ) {
        // These short entity handlers differ only in which RemoteEntityApplier method they call.
        // Each still defers its work to the main thread.
        ctx.enqueueWork(() -> RemoteEntityApplier.applyAdd(payload));
    }

    private static void handleEntityMove(
            ModPayloads.RemoteEntityMovePayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> RemoteEntityApplier.applyMove(payload));
    }

    private static void handleEntityRemove(
            ModPayloads.RemoteEntityRemovePayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> RemoteEntityApplier.applyRemove(payload));
    }

    private static void handleEntityData(
            ModPayloads.RemoteEntityDataPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> RemoteEntityApplier.applyData(payload));
    }

    private static void handleEntityEquipment(
            ModPayloads.RemoteEntityEquipmentPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> RemoteEntityApplier.applyEquipment(payload));
    }

    private static void handlePortalUnregister(
            ModPayloads.PortalUnregisterPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // This uses the client-side manager, unlike handleRequestPortalData, which uses the
            // server instance.
            PortalManager cm = PortalManager.getClientInstance();
            // Find and unregister the portal by origin
            ResourceKey<Level> dim = switch (payload.dimensionId()) {
                case "minecraft:overworld" -> Level.OVERWORLD;
                case "minecraft:the_nether" -> Level.NETHER;
                case "minecraft:the_end" -> Level.END;
                default -> null;
            };
            // The mapping matches handleRequestPortalData but uses a switch. An unknown dimension
            // id gives null, and the payload is then ignored.
            if (dim == null) return;

            // The portal is found by its origin in that dimension's tracker. If no portal is
            // there, for example after a duplicate unregister, ifPresent does nothing.
            cm.getTracker(dim).getPortalAt(payload.origin()).ifPresent(pd ->
                    cm.unregisterPortal(pd)
            );
        });
    }

    private static void handleLinkReadiness(
            ModPayloads.LinkReadinessPayload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // Unlike the two handlers above, this one builds the dimension key from any namespaced
            // id through the registry. It is not limited to the three vanilla dimensions.
            ResourceKey<Level> dim = ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.tryParse(payload.srcDimensionId()));
            PortalLink link = PortalManager.getClientInstance()
                    .getLinkBySource(dim, payload.srcOrigin());
            // If the client holds no link for that source dimension and origin, the readiness flag
            // is dropped, not stored. A readiness update that arrives before its link therefore
            // has no effect.
            if (link != null) {
                link.setLinkReady(payload.ready());
            }
        });
    }

    private static void handlePacketRedirection(
            SeamlessPacketRedirection.Payload payload,
            IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            // The payload holds a generic packet. It is cast to the client game listener type
            // because this payload is registered only through playToClient.
            @SuppressWarnings("unchecked")
            Packet<ClientGamePacketListener> inner =
                    (Packet<ClientGamePacketListener>) payload.packet();
            // The dimension id goes with the inner packet so that the redirection code knows which
            // world the packet applies to.
            SeamlessPacketRedirection.handleRedirectedPacket(payload.dimensionId(), inner);
        });
    }
}
