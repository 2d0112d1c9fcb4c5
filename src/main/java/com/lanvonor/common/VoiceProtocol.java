/*
 * Holds the shared constants of the voice link: packet type codes, audio frame size, and session
 * and ping timing.
 */
package com.lanvonor.common;

/**
 * 语音传输协议常量。
 */
public final class VoiceProtocol {

    private VoiceProtocol() {}

    /** 数据包类型。 */
    public static final int TYPE_HELLO      = 1;
    public static final int TYPE_AUDIO_C2S  = 2; // 客户端 -> 服务端音频
    public static final int TYPE_AUDIO_S2C  = 3; // 服务端 -> 客户端音频
    public static final int TYPE_PING       = 4;
    public static final int TYPE_PONG       = 5;

    /** 音频格式。 */
    public static final int SAMPLE_RATE     = 16000;
    public static final int FRAME_MS        = 40;
    /**
     * 16000 * 40 / 1000 = 640 samples per frame.
     */
    public static final int FRAME_SAMPLES   = SAMPLE_RATE * FRAME_MS / 1000;

    /** 会话与超时。 */
    public static final int TOKEN_LENGTH          = 32;
    public static final int SESSION_TIMEOUT_MS     = 30_000;
    public static final int CLIENT_PING_INTERVAL_MS = 5_000;
    public static final int CLIENT_PONG_TIMEOUT_MS  = 15_000;
}
