// Stand-in for Minecraft's FriendlyByteBuf: typed reads and writes over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeInt(int v) { source.writeInt(v); }
    public int readInt() { return source.readInt(); }
    public void writeLong(long v) { source.writeLong(v); }
    public long readLong() { return source.readLong(); }
    public void writeFloat(float v) { source.writeFloat(v); }
    public float readFloat() { return source.readFloat(); }
    public void writeDouble(double v) { source.writeDouble(v); }
    public double readDouble() { return source.readDouble(); }
    public void writeBoolean(boolean v) { source.writeBoolean(v); }
    public boolean readBoolean() { return source.readBoolean(); }
    public void writeBlockPos(BlockPos p) { writeLong(p.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public void writeUUID(UUID u) {
        writeLong(u.getMostSignificantBits());
        writeLong(u.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /**
     * The length goes as a fixed 4-byte int, and reads have no size check, unlike Minecraft, which
     * writes a VarInt and limits the length.
     */
    public void writeByteArray(byte[] b) {
        writeInt(b.length);
        source.writeBytes(b);
    }

    public byte[] readByteArray() {
        byte[] b = new byte[readInt()];
        source.readBytes(b);
        return b;
    }

    /**
     * There is no 32767-character cap here, unlike Minecraft's writeUtf, which throws past it.
     */
    public void writeUtf(String s) {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }
}
