// 替身: Minecraft 的数据包缓冲 (PacketByteBuf), 包在 Netty ByteBuf 外; 长度用 VarInt, 字符串为 UTF-8。
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public class_2540 method_53002(int value) {
        buf.writeInt(value);
        return this;
    }

    public int readInt() {
        return buf.readInt();
    }

    public boolean isReadable() {
        return buf.isReadable();
    }

    public class_2540 method_10813(byte[] bytes) {
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() {
        // Minecraft rejects a length above the readable bytes, but this stub does not.
        byte[] bytes = new byte[readVarInt()];
        buf.readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("字符串过长: " + s.length() + " > " + maxLength);
        method_10813(s.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String method_10800(int maxLength) {
        // Minecraft bounds the byte count before decoding and throws DecoderException, but this
        // stub decodes first and then throws IllegalArgumentException.
        String s = new String(method_10795(), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("字符串过长: " + s.length() + " > " + maxLength);
        return s;
    }

    private void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    private int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt 过长");
    }
}
