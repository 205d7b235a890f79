package com.milelor.seamlessportals.network;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;

import velretix.imm_ptl.core.ClientWorldLoader;

/** Vanilla client packets meant for another dimension's cached level, handled with that level switched in. */
public final class SeamlessPacketRedirection {

    /** A vanilla clientbound packet and the dimension it belongs to. */
    public record Payload(String dimensionId, Packet<?> packet) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("neoportals", "packet_redirection"));
        @SuppressWarnings("unchecked")
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of((b, p) -> {
            b.writeUtf(p.dimensionId);
            GameProtocols.CLIENTBOUND.encode(b, (Packet<? super ClientGamePacketListener>) p.packet);
        }, b -> new Payload(b.readUtf(), GameProtocols.CLIENTBOUND.decode(b)));

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /** Handles the packet with the dimension's cached level as the client's level; dropped when it has none. */
    public static void handleRedirectedPacket(String dimensionId, Packet<ClientGamePacketListener> packet) {
        RemoteChunkManager.CachedWorld w = RemoteChunkManager.cachedWorlds().get(RemoteChunkManager.dimension(dimensionId));
        if (w == null) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel main = mc.level;
        mc.level = w.level();
        ClientWorldLoader.worldSwitched = true;
        try {
            packet.handle(mc.getConnection());
        } finally {
            mc.level = main;
            ClientWorldLoader.worldSwitched = false;
        }
    }
}
