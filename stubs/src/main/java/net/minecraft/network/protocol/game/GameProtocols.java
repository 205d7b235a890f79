// Stand-in for Minecraft's game protocol tables: each direction's packets, written as an index and the packet's codec.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.*;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class GameProtocols {
    public static final StreamCodec<RegistryFriendlyByteBuf, Packet<? super ClientGamePacketListener>> CLIENTBOUND = table(
            List.of(ClientboundCustomPayloadPacket.class, ClientboundSetTimePacket.class),
            List.of(ClientboundCustomPayloadPacket.STREAM_CODEC, ClientboundSetTimePacket.STREAM_CODEC));
    public static final StreamCodec<RegistryFriendlyByteBuf, Packet<? super ServerGamePacketListener>> SERVERBOUND = table(
            List.of(ServerboundCustomPayloadPacket.class), List.of(ServerboundCustomPayloadPacket.STREAM_CODEC));

    private static StreamCodec table(List<Class<?>> types, List<StreamCodec> codecs) {
        return StreamCodec.<RegistryFriendlyByteBuf, Object>of((buf, p) -> {
            int id = types.indexOf(p.getClass());
            if (id < 0) throw new IllegalArgumentException("Unregistered packet " + p.getClass());
            // The id is the list position written as a 4-byte int, unlike Minecraft's VarInt
            // packet ids.
            buf.writeInt(id);
            codecs.get(id).encode(buf, p);
        }, buf -> codecs.get(buf.readInt()).decode(buf));
    }
}
