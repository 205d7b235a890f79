/*
 * Wraps a vanilla clientbound game packet with the id of the dimension it belongs to, and replays
 * it on the client against that dimension's cached level. The codec writes the id and then the
 * packet through the clientbound game protocol, and decodes them in the same order.
 * handleRedirectedPacket looks the level up in RemoteChunkManager, swaps it into Minecraft.level
 * with ClientWorldLoader.worldSwitched set, handles the packet, and puts both back.
 */
package com.milelor.seamlessportals.network;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;

import velretix.imm_ptl.core.ClientWorldLoader;

/** Vanilla client packets for another dimension, handled with its cached level (if any) switched in. */
public final class SeamlessPacketRedirection {

    public record Payload(String dimensionId, Packet<?> packet) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("neoportals", "packet_redirection"));
        @SuppressWarnings("unchecked")
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of((b, p) -> {
            b.writeUtf(p.dimensionId);
            GameProtocols.CLIENTBOUND.encode(b, (Packet<? super ClientGamePacketListener>) p.packet);
        }, b -> new Payload(b.readUtf(), GameProtocols.CLIENTBOUND.decode(b)));

        @Override public Type<Payload> type() { return TYPE; }
    }

    public static void handleRedirectedPacket(String dimensionId, Packet<ClientGamePacketListener> packet) {
        var w = RemoteChunkManager.get(dimensionId);
        // With no cached level for the id, the packet is dropped and never reaches the main level.
        if (w == null) return;
        var mc = Minecraft.getInstance();
        var main = mc.level;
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
