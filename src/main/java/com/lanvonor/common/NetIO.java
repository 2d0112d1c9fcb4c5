package com.lanvonor.common;

import java.util.UUID;

/**
 * 语音 UDP 包的字节读写 (大端序, 与 HELLO 的 token 长度和 CryptoUtil 的 IV 一致)。
 */
public final class NetIO {

    private NetIO() {}

    /** 从 off 处读取 4 字节大端 int。 */
    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** 在 off 处写入 4 字节大端 int。 */
    public static void writeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (24 - 8 * i));
        }
    }

    /** 在 off 处写入 16 字节 UUID: 高 64 位在前, 各自大端。 */
    public static void writeUuid(byte[] b, int off, UUID u) {
        writeInt(b, off, (int) (u.getMostSignificantBits() >>> 32));
        writeInt(b, off + 4, (int) u.getMostSignificantBits());
        writeInt(b, off + 8, (int) (u.getLeastSignificantBits() >>> 32));
        writeInt(b, off + 12, (int) u.getLeastSignificantBits());
    }
}
