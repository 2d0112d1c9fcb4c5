package com.lanvonor.common;

/**
 * G.711 μ-law 编解码器。
 *
 * 将 16 位 PCM 样本编码为 8 位, 并从 8 位解码回 16 位 PCM。
 *
 * 为保证线程安全, 此类为无状态工具 (方法均为 static)。
 */
public final class MuLaw {

    private static final int BIAS       = 0x84; // 132, 线性偏置
    private static final int CLIP       = 32635;
    private static final int SIGN_BIT   = 0x80;
    private static final int QUANT_MASK = 0x0F;
    private static final int SEG_SHIFT  = 4;

    private MuLaw() {}

    /** 将单个 16 位 PCM 样本编码为 8 位 μ-law 字节。 */
    public static byte encode(short sample) {
        int s = sample;
        // Bit 7 is set only for negative samples, because the arithmetic shift keeps the sign.
        int sign = (s >> 8) & SIGN_BIT;
        if (sign != 0) s = -s;
        // The clip keeps the biased value within 15 bits (32635 + 132 = 32767). It also covers
        // -32768, whose negation is 32768.
        if (s > CLIP)  s = CLIP;
        s += BIAS;

        // 确定段 (0..7): 从 0x4000 向下查找最高置位
        int segment = 7;
        int mask = 0x4000;
        // The segment is the highest set bit minus 7. For example, sample 0 biases to 132 (bit 7),
        // which is segment 0 and encodes as 0xFF.
        while ((s & mask) == 0 && segment > 0) {
            segment--;
            mask >>= 1;
        }

        int uval = ((s >> (segment + 3)) & QUANT_MASK);
        int mulaw = sign | (segment << SEG_SHIFT) | uval;
        return (byte) (~mulaw);
    }

    /** 编码 16 位 PCM 数组为 μ-law。 */
    public static byte[] encode(short[] pcm) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++) out[i] = encode(pcm[i]);
        return out;
    }

    /** 将 8 位 μ-law 字节解码为 16 位 PCM。 */
    public static short decode(byte mulaw) {
        int u = (~mulaw) & 0xFF;
        int sign = u & SIGN_BIT;
        int segment = (u >> SEG_SHIFT) & 0x07;
        int quant = u & QUANT_MASK;
        int t = ((quant << 3) + BIAS) << segment;
        int sample = (sign != 0) ? (BIAS - t) : (t - BIAS);
        return (short) sample;
    }

    /** 解码 μ-law 字节数组为 16 位 PCM short 数组。 */
    public static short[] decode(byte[] mulaw) {
        short[] out = new short[mulaw.length];
        for (int i = 0; i < mulaw.length; i++) out[i] = decode(mulaw[i]);
        return out;
    }
}
