// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the typed reads and writes that
// payload codecs use (big-endian, strings as length + UTF-8).
package net.minecraft.network;

import net.minecraft.resources.ResourceLocation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private ByteBuffer buf = ByteBuffer.allocate(64);
    private int readerIndex;

    private ByteBuffer room(int n) {
        if (buf.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n));
            buf.flip();
            bigger.put(buf);
            buf = bigger;
        }
        return buf;
    }

    private ByteBuffer next(int n) {
        if (readerIndex + n > buf.position()) throw new IndexOutOfBoundsException("read past the written bytes");
        ByteBuffer view = buf.duplicate();
        view.position(readerIndex).limit(readerIndex + n);
        readerIndex += n;
        return view;
    }

    public int readableBytes() { return buf.position() - readerIndex; }

    public FriendlyByteBuf writeInt(int v) { room(4).putInt(v); return this; }
    public int readInt() { return next(4).getInt(); }
    public FriendlyByteBuf writeLong(long v) { room(8).putLong(v); return this; }
    public long readLong() { return next(8).getLong(); }
    public FriendlyByteBuf writeFloat(float v) { room(4).putFloat(v); return this; }
    public float readFloat() { return next(4).getFloat(); }
    public FriendlyByteBuf writeDouble(double v) { room(8).putDouble(v); return this; }
    public double readDouble() { return next(8).getDouble(); }
    public FriendlyByteBuf writeBoolean(boolean v) { room(1).put((byte) (v ? 1 : 0)); return this; }
    public boolean readBoolean() { return next(1).get() != 0; }
    /**
     * Always four fixed bytes, unlike Minecraft's variable-length encoding of one to five bytes,
     * so sizes differ from real packets.
     */
    public FriendlyByteBuf writeVarInt(int v) { return writeInt(v); }
    public int readVarInt() { return readInt(); }

    /**
     * The length prefix is a plain four-byte int with no maximum-length check, where Minecraft
     * writes a VarInt and rejects strings over its limit.
     */
    public FriendlyByteBuf writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        room(bytes.length).put(bytes);
        return this;
    }

    public String readUtf() {
        int n = readInt();
        ByteBuffer view = next(n);
        byte[] bytes = new byte[n];
        view.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readInt()]; }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
}
