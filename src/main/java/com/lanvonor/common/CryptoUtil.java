/*
 * Creates random session tokens, turns each token into an AES-128 key, and encrypts or decrypts
 * audio with AES in CTR mode, using the packet sequence number as the counter start. A token from
 * generateToken goes through deriveKey, and both sides must then call encrypt and decrypt with the
 * same key and sequence number. The only shared state is one static SecureRandom.
 */
package com.lanvonor.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Token 加密工具。
 *
 * <ul>
 *   <li>Token 为服务器随机生成的 32 字节值。
 *   <li>AES 密钥 = SHA-256("lanvonor|" + token) 的前 16 字节。
 *   <li>音频按序列号使用 AES/CTR 加密 (IV 为 128 位, 序列号以大端序写入前 8 字节)。
 *   <li>CTR 模式是对称的, 因此加密与解密调用同一路径。
 * </ul>
 */
public final class CryptoUtil {

    /**
     * Hashed ahead of the token, so the derived key differs from a plain SHA-256 of the token.
     */
    private static final byte[] KEY_PREFIX =
            "lanvonor|".getBytes(StandardCharsets.UTF_8);
    /**
     * With NoPadding in CTR mode, output length always equals input length.
     */
    private static final String CIPHER = "AES/CTR/NoPadding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {}

    /** 生成新的随机 32 字节 Token。 */
    public static byte[] generateToken() {
        byte[] token = new byte[VoiceProtocol.TOKEN_LENGTH];
        RANDOM.nextBytes(token);
        return token;
    }

    /** 推导 16 字节 AES-128 密钥: SHA-256(前缀 + token) 取前 16 字节。 */
    public static byte[] deriveKey(byte[] token) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(KEY_PREFIX);
            md.update(token);
            byte[] hash = md.digest();
            // Keeps the first 16 of the 32 digest bytes, which gives an AES-128 key.
            return Arrays.copyOf(hash, 16);
        } catch (Throwable t) {
            throw new RuntimeException("SHA-256 不可用", t);
        }
    }

    /** 根据序列号构建 16 字节 IV: 无符号序列号以大端序置于前 8 字节, 其余为 0。 */
    private static byte[] buildIv(int seq) {
        // The mask treats negative values as unsigned, so seq -1 becomes 0xFFFFFFFF.
        long v = seq & 0xFFFFFFFFL;
        byte[] iv = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Loop step i=0 writes the lowest byte into iv[7], so seq 258 (0x102) sets iv[6]=0x01
            // and iv[7]=0x02. Bytes 8 to 15 stay zero, and the CTR counter advances them once per
            // 16-byte block.
            iv[7 - i] = (byte) ((v >> (8 * i)) & 0xFFL);
        }
        return iv;
    }

    /** 使用序列号加密音频数据。 */
    public static byte[] encrypt(byte[] key, int seq, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(buildIv(seq)));
            return cipher.doFinal(plain);
        } catch (Throwable t) {
            // Any failure, including a bad key length, yields null instead of an exception, so
            // callers must check for null.
            return null;
        }
    }

    /** 使用序列号解密音频数据。 */
    public static byte[] decrypt(byte[] key, int seq, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(buildIv(seq)));
            return cipher.doFinal(cipherText);
        } catch (Throwable t) {
            return null;
        }
    }
}
