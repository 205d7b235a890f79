// Stand-in for Minecraft's Connection encoding: a packet becomes bytes through its protocol codec and back.
package net.minecraft.network;

import io.netty.buffer.*;

import net.minecraft.network.codec.StreamCodec;

public final class Connection {
    public static <V> byte[] encode(StreamCodec<RegistryFriendlyByteBuf, V> codec, V value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(new RegistryFriendlyByteBuf(buf), value);
        return ByteBufUtil.getBytes(buf);
    }

    public static <V> V decode(StreamCodec<RegistryFriendlyByteBuf, V> codec, byte[] bytes) {
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
