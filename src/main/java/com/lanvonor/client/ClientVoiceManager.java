/*
 * Runs at most one UDP voice session on the client. onHello closes any earlier session, builds a
 * Session for the given host (or one derived from the game connection) and acknowledges readiness
 * over the game connection; onBye ends it. A Session sends HELLO as soon as it is built. It then
 * runs up to three daemon threads that share one socket, a key derived from the token and the open
 * flag: a receiver that records PONGs and plays downlink audio, a keep-alive that sends PING or
 * repeats HELLO, and, only when a microphone opened, a capture loop that sends frames.
 */
package com.lanvonor.client;

import com.lanvonor.LanvoNorMod;
import com.lanvonor.common.CryptoUtil;
import com.lanvonor.common.MuLaw;
import com.lanvonor.common.NetIO;
import com.lanvonor.common.VoiceProtocol;
import com.lanvonor.config.VoiceConfig;
import com.lanvonor.net.ModNetworkClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * 领地语音 — 客户端语音会话。
 *
 * <p>收到 Hello 后用服务端给的 token 加入 UDP 会话: 发 HELLO, 定时 PING, 久无 PONG 则重发 HELLO;
 * 麦克风帧经增益、语音激活或按键说话判断后加密发出; 收到的音频解密、解码、增益后送往扬声器。</p>
 */
@Environment(EnvType.CLIENT)
public final class ClientVoiceManager {

    /** 16 kHz, 16 位, 单声道, 有符号, 小端。 */
    private static final AudioFormat FORMAT =
            new AudioFormat(VoiceProtocol.SAMPLE_RATE, 16, 1, true, false);

    /**
     * The only live session. It is written only inside the synchronized onHello and onBye, so
     * replacing a session and closing it never interleave.
     */
    private static Session session;

    private ClientVoiceManager() {}

    /**
     * Receives the port, optional public host and token from the server's Hello. Any failure is
     * logged and leaves no session, and the ready ack goes out only after the Session constructor
     * has returned.
     */
    public static synchronized void onHello(int port, String publicHost, byte[] token) {
        // Ending the old session first keeps a repeated Hello from leaving two sockets or two
        // capture threads running.
        onBye();
        try {
            // A null or blank public host falls back to the game server's own host. A given host
            // is trimmed, so " voice.example " becomes "voice.example".
            String host = publicHost == null || publicHost.isBlank() ? gameServerHost() : publicHost.trim();
            session = new Session(new InetSocketAddress(host, port), token);
            ModNetworkClient.sendReadyAck();
            LanvoNorMod.LOGGER.info("[领地语音] 已加入语音会话 {}:{}", host, port);
        } catch (Throwable t) {
            LanvoNorMod.LOGGER.error("[领地语音] 加入语音会话失败", t);
        }
    }

    public static synchronized void onBye() {
        if (session == null) return;
        session.close();
        session = null;
        LanvoNorMod.LOGGER.info("[领地语音] 语音会话已结束");
    }

    /** 本客户端所连游戏服务端的主机; 内置服务端 (非网络连接) 即本机。 */
    private static String gameServerHost() {
        SocketAddress addr = class_310.method_1551().method_1562().method_48296().method_10755();
        // getHostString gives the name or address literal as it is held, without a reverse lookup.
        return addr instanceof InetSocketAddress inet
                ? inet.getHostString() : InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Saturates to the 16-bit range instead of wrapping as a plain cast would: 45000 becomes 32767
     * and -40000 becomes -32768.
     */
    private static short clip(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /**
     * Created only by onHello. Its socket binds an ephemeral local port at construction, and every
     * loop stops once open is false or the socket is closed.
     */
    private static final class Session {
        private final DatagramSocket socket = new DatagramSocket();
        private final SocketAddress server;
        private final byte[] hello;
        private final byte[] key;
        private final SourceDataLine speaker;
        private final TargetDataLine mic;
        private final Thread keepAlive;
        /**
         * Set false only by close. It is volatile so each loop thread sees the change at its next
         * check.
         */
        private volatile boolean open = true;
        /**
         * Starts at construction time, so the first HELLO gets one full timeout period to be
         * answered before keepAliveLoop sends it again.
         */
        private volatile long lastPong = System.currentTimeMillis();
        // 以下只在采集线程中使用
        private int seq;
        private boolean talking;

        Session(SocketAddress server, byte[] token) throws SocketException {
            this.server = server;
            // Derived once from the token. It is used together with each packet's seq to encrypt
            // uplink frames and to decrypt downlink ones.
            this.key = CryptoUtil.deriveKey(token);
            // HELLO: 类型(1) + token 长度(2, 大端) + token
            hello = new byte[3 + token.length];
            hello[0] = VoiceProtocol.TYPE_HELLO;
            // The length takes two bytes, big-endian, so tokens of up to 65535 bytes fit. A
            // 32-byte token gives 0x00 and then 0x20.
            hello[1] = (byte) (token.length >> 8);
            hello[2] = (byte) token.length;
            System.arraycopy(token, 0, hello, 3, token.length);
            // HELLO leaves before the audio lines open and before any thread starts. An early PONG
            // simply waits in the socket's receive buffer until receiveLoop starts.
            send(hello);

            speaker = openSpeaker();
            mic = openMic();
            start("LanvoNor-Client-UDP", this::receiveLoop);
            // Only the keep-alive thread is kept, because close must interrupt its sleep. The
            // receiver ends when the socket closes, and the capture loop ends at its open check.
            keepAlive = start("LanvoNor-Client-Ping", this::keepAliveLoop);
            // Without a microphone no capture thread runs, so seq and talking are never used.
            if (mic != null) start("LanvoNor-Client-Mic", this::captureLoop);
        }

        /**
         * Daemon threads, so an open session does not keep the JVM alive on exit.
         */
        private static Thread start(String name, Runnable loop) {
            Thread t = new Thread(loop, name);
            t.setDaemon(true);
            t.start();
            return t;
        }

        /**
         * Returns null when no line can be opened. handlePacket then drops all audio but still
         * records PONGs.
         */
        private static SourceDataLine openSpeaker() {
            try {
                SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT);
                line.open(FORMAT);
                line.start();
                return line;
            } catch (Throwable t) {
                LanvoNorMod.LOGGER.warn("[领地语音] 没有可用的扬声器, 本会话只发不收: {}", t.toString());
                return null;
            }
        }

        /**
         * Returns null when no line can be opened. The constructor then starts no capture thread.
         */
        private static TargetDataLine openMic() {
            try {
                TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
                line.open(FORMAT);
                line.start();
                return line;
            } catch (Throwable t) {
                LanvoNorMod.LOGGER.warn("[领地语音] 没有可用的麦克风, 本会话只收不发: {}", t.toString());
                return null;
            }
        }

        /**
         * Closing the socket makes the blocked receive throw SocketException, which ends
         * receiveLoop. The interrupt cuts keepAliveLoop's sleep short instead of waiting out one
         * more interval. The capture loop stops at its next open check.
         */
        void close() {
            open = false;
            socket.close();
            keepAlive.interrupt();
            if (mic != null) mic.close();
            if (speaker != null) speaker.close();
        }

        /**
         * Every send error is swallowed, including a send on a closed socket, so a failed packet
         * is dropped and the calling loop carries on.
         */
        private void send(byte[] data) {
            try {
                socket.send(new DatagramPacket(data, data.length, server));
            } catch (Throwable ignored) {}
        }

        // ── 心跳 ──

        private void keepAliveLoop() {
            while (open) {
                try {
                    Thread.sleep(VoiceProtocol.CLIENT_PING_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                // 服务端超时后丢了会话但保留 token, 再发 HELLO 即可重新加入
                boolean lost = System.currentTimeMillis() - lastPong > VoiceProtocol.CLIENT_PONG_TIMEOUT_MS;
                // While lastPong is older than the timeout, the stored HELLO goes out instead of a
                // PING. Once a PONG arrives again, lastPong moves forward and PINGs resume.
                send(lost ? hello : new byte[]{VoiceProtocol.TYPE_PING});
            }
        }

        // ── 接收: PONG 与下行音频 ──

        private void receiveLoop() {
            // One buffer is reused for every packet, which works because handlePacket is finished
            // with it before the next receive. Datagrams longer than 2048 bytes are cut to that
            // size.
            byte[] buffer = new byte[2048];
            while (open) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    handlePacket(buffer, packet.getLength());
                } catch (SocketException se) {
                    break;
                } catch (Throwable t) {
                    LanvoNorMod.LOGGER.error("[领地语音] 客户端 UDP 收包异常", t);
                }
            }
        }

        private void handlePacket(byte[] data, int len) {
            // The type byte is read as unsigned.
            int type = data[0] & 0xFF;
            if (type == VoiceProtocol.TYPE_PONG) {
                lastPong = System.currentTimeMillis();
                return;
            }
            // 下行音频：类型 3(1) + 说话人 UUID(16) + seq(4) + 密文
            if (type != VoiceProtocol.TYPE_AUDIO_S2C || len <= 21 || speaker == null) return;
            // The seq follows the type byte and the 16-byte speaker id, at offset 17. The speaker
            // id itself is not used on this side.
            int seq = NetIO.readInt(data, 17);
            byte[] plain = CryptoUtil.decrypt(key, seq, Arrays.copyOfRange(data, 21, len));
            // A null plaintext is skipped without playing anything.
            if (plain == null) return;
            short[] pcm = MuLaw.decode(plain);
            // The gain is a percentage read for every packet, so a reloaded setting applies from
            // the next packet. At 150, a decoded 30000 gives 45000, which clip caps at 32767.
            int gain = VoiceConfig.OUTPUT_GAIN.get();
            byte[] out = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                short v = clip(pcm[i] * gain / 100);
                // Little-endian to match FORMAT: the low byte first, then the high byte.
                out[2 * i] = (byte) v;
                out[2 * i + 1] = (byte) (v >> 8);
            }
            // write blocks while the line lacks room, which holds up this receive thread until
            // then.
            speaker.write(out, 0, out.length);
        }

        // ── 采集与发送 ──

        private void captureLoop() {
            // Holds one frame of FRAME_SAMPLES 16-bit samples. Both arrays are reused on every
            // iteration.
            byte[] buffer = new byte[VoiceProtocol.FRAME_SAMPLES * 2];
            short[] frame = new short[VoiceProtocol.FRAME_SAMPLES];
            while (open) {
                try {
                    // A read shorter than a whole frame is dropped rather than carried over, so
                    // every frame that is sent comes from one full read.
                    if (mic.read(buffer, 0, buffer.length) < buffer.length) continue;
                    int gain = VoiceConfig.INPUT_GAIN.get();
                    int level = 0;
                    for (int i = 0; i < frame.length; i++) {
                        // Rebuilds each little-endian sample (the high byte keeps its sign, the
                        // low byte is masked) and then applies the input gain. For example, 2000
                        // at gain 50 gives 1000.
                        frame[i] = clip(((buffer[2 * i + 1] << 8) | (buffer[2 * i] & 0xFF)) * gain / 100);
                        // level is the frame's peak absolute value after gain, so the activation
                        // threshold is compared against the scaled signal.
                        level = Math.max(level, Math.abs(frame[i]));
                    }
                    // A frame that is not sent does not advance seq.
                    if (!shouldSend(level)) continue;
                    byte[] encrypted = CryptoUtil.encrypt(key, seq, MuLaw.encode(frame));
                    // 上行音频：类型 2(1) + seq(4) + 密文
                    byte[] out = new byte[5 + encrypted.length];
                    out[0] = VoiceProtocol.TYPE_AUDIO_C2S;
                    // The same seq value is used both for encryption and in the header, so the
                    // receiver decrypts with the value it reads back. Post-increment gives the
                    // next sent frame the next value.
                    NetIO.writeInt(out, 1, seq++);
                    System.arraycopy(encrypted, 0, out, 5, encrypted.length);
                    send(out);
                } catch (Throwable t) {
                    // A failure in one frame is logged and the loop goes on to the next read.
                    LanvoNorMod.LOGGER.error("[领地语音] 麦克风采集异常", t);
                }
            }
        }

        /** 语音激活: 帧峰值达到阈值; 否则按键说话: 按住说话, 或每按一次切换说话。 */
        private boolean shouldSend(int level) {
            // With voice activation on, the key is ignored. At threshold 1000, a frame peaking at
            // 999 stays local and one peaking at 1000 is sent.
            if (VoiceConfig.VOICE_ACTIVATION.get()) return level >= VoiceConfig.VAD_THRESHOLD.get();
            class_304 key = LanvoNorClient.pttKey;
            // Until the client initializer has set pttKey, nothing is sent in key mode.
            if (key == null) return false;
            // In hold mode the result of method_1434 decides directly. In toggle mode the loop
            // below flips talking once for each true result of method_1436, so two pending results
            // cancel each other out. talking keeps its value between frames, and across a switch
            // to hold mode and back.
            if (!VoiceConfig.PTT_TOGGLE.get()) return key.method_1434();
            while (key.method_1436()) talking = !talking;
            return talking;
        }
    }
}
