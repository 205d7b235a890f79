// Stand-in for Minecraft's clientbound custom payload packet; the payload travels through its registered codec.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Minecraft hands this packet to the common client listener; this stub hands it to the game
 * listener.
 */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> STREAM_CODEC =
            NetworkRegistry.PAYLOAD_CODEC.map(ClientboundCustomPayloadPacket::new, ClientboundCustomPayloadPacket::payload);

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
