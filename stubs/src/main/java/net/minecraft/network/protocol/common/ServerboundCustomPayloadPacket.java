// Stand-in for Minecraft's serverbound custom payload packet; the payload travels through its registered codec.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Minecraft hands this packet to the common server listener; this stub hands it to the game
 * listener.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCustomPayloadPacket> STREAM_CODEC =
            NetworkRegistry.PAYLOAD_CODEC.map(ServerboundCustomPayloadPacket::new, ServerboundCustomPayloadPacket::payload);

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
