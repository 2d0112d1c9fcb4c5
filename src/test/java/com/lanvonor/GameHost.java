/*
 * Base class for the voice tests. load runs once per JVM: it picks a UDP port, writes the config
 * with it, then calls the main and client entry points as the loader lists them. Around each test
 * the server is started and then stopped. After the stop, the test waits until the voice port can
 * be bound again, clears the player list, closes every Raw socket and restores the sound device
 * and base settings. Raw is a player whose game payloads are collected in a list and whose UDP
 * traffic the test sends and reads itself.
 */
package com.lanvonor;

import com.lanvonor.common.CryptoUtil;
import com.lanvonor.common.NetIO;
import com.lanvonor.config.VoiceConfig;
import com.lanvonor.net.ModNetwork;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

// 测试宿主: 像游戏那样按 fabric.mod.json 加载入口 (每个 JVM 一次), 驱动替身服务端;
// Raw 是一个由测试直接收发 UDP 的玩家.
public abstract class GameHost {
    /**
     * One server for every test in the JVM.
     */
    static final MinecraftServer SERVER = new MinecraftServer();
    static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("lanvonor.json");
    /**
     * Zero until load runs. A non-zero value marks the entry points as already initialized.
     */
    static int port;
    /**
     * Each Raw registers here so stopServer can close its socket.
     */
    static final List<Raw> RAWS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static synchronized void load() throws Exception {
        // Every test class runs this, and the port check keeps the entry points from being
        // initialized twice in one JVM.
        if (port != 0) return;
        // Binding an ephemeral socket and closing it yields a port that was free a moment ago.
        try (DatagramSocket probe = new DatagramSocket()) {
            port = probe.getLocalPort();
        }
        Files.createDirectories(CONFIG.getParent());
        // Written before the entry points run, so their first config load sees this port.
        Files.writeString(CONFIG, base(""));
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    private static String base(String extra) {
        // outputGain 900 lies outside 0-200, and settingsAreLoadedAtInitialize expects it to fall
        // back to 100. relayedAudioIsPlayedWithOutputGain adds its own outputGain after it.
        return "{\"port\": " + port + ", \"outputGain\": 900" + extra + "}";
    }

    /** 写入配置 (端口与基础项之外加上 extra) 并重新读取. */
    static void settings(String extra) throws Exception {
        Files.writeString(CONFIG, base(extra));
        // A changed file takes effect only through this reload.
        VoiceConfig.load();
    }

    @BeforeEach
    void startServer() {
        SERVER.started();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Stopping ends the sessions. bindPort then waits until the port is really released so the
        // next start can bind it.
        SERVER.stopping();
        bindPort().close();
        // Empties the list from method_3760().method_14571(), so no joined player carries over
        // into the next test.
        SERVER.method_3760().method_14571().clear();
        RAWS.forEach(r -> r.udp.close());
        RAWS.clear();
        // Undoes device and setting changes made by a test.
        TestSoundDevice.present = true;
        settings("");
    }

    /** 关闭的套接字要等接收线程退出才真正释放端口: 等到能绑定为止. */
    static DatagramSocket bindPort() {
        // An array so the lambda can hand back the socket it bound.
        DatagramSocket[] socket = new DatagramSocket[1];
        await(() -> {
            try {
                socket[0] = new DatagramSocket(port);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return socket[0];
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) SERVER.tick();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 5 ms and fails after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final class Raw {
        /**
         * Each game payload the server sends this player, in order.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final class_3222 player;
        final DatagramSocket udp;
        byte[] token;

        Raw(String name) throws Exception {
            player = new class_3222(name, UUID.nameUUIDFromBytes(name.getBytes()), frames::add);
            udp = new DatagramSocket();
            // The 300 ms timeout makes receive return null when nothing arrives, which tests use
            // to assert silence.
            udp.setSoTimeout(300);
            RAWS.add(this);
        }

        /** 加入游戏, 20 tick 后取出 Hello 的 token, 再用它发 UDP HELLO. */
        static Raw ready(String name) throws Exception {
            Raw r = new Raw(name);
            SERVER.join(r.player);
            tick(20);
            r.token = r.hello().token();
            if (!r.udpHello(r.token)) throw new AssertionError("HELLO 没有 PONG");
            return r;
        }

        UUID uuid() {
            return player.method_5667();
        }

        ModNetwork.HelloPayload hello() {
            // Decodes the newest payload, which is the Hello only if nothing was sent after it.
            return (ModNetwork.HelloPayload) PayloadTypeRegistry.playS2C().decode(frames.get(frames.size() - 1));
        }

        boolean udpHello(byte[] tok) throws Exception {
            byte[] p = new byte[3 + tok.length];
            p[0] = 1;
            // Only the low length byte is written and p[1] stays zero, which is correct for tokens
            // shorter than 256 bytes.
            p[2] = (byte) tok.length;
            System.arraycopy(tok, 0, p, 3, tok.length);
            send(p);
            byte[] r = receive();
            // A valid HELLO is answered with type 5.
            return r != null && r[0] == 5;
        }

        void send(byte[] data) throws Exception {
            udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        }

        byte[] receive() throws Exception {
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Trimmed to the datagram's real length.
            return Arrays.copyOf(buf, p.getLength());
        }

        void audio(int seq, byte[] plain) throws Exception {
            // Uses the same key derivation and seq-based encryption as the client's capture loop,
            // with type byte 2 and the seq at offset 1.
            byte[] enc = CryptoUtil.encrypt(CryptoUtil.deriveKey(token), seq, plain);
            byte[] p = new byte[5 + enc.length];
            p[0] = 2;
            NetIO.writeInt(p, 1, seq);
            System.arraycopy(enc, 0, p, 5, enc.length);
            send(p);
        }

        /** 发一包音频, 再 PING 并等 PONG: 服务端按序收包, 之后音频已处理完. */
        void speak(int seq, byte[] plain) throws Exception {
            audio(seq, plain);
            send(new byte[]{4});
            byte[] r = receive();
            if (r == null || r[0] != 5) throw new AssertionError("PING 没有 PONG");
        }

        /** 下一包下行音频: 核对说话人, 返回 {seq, 用本玩家密钥解出的明文}; 没有则 null. */
        Object[] hear(UUID speaker) throws Exception {
            byte[] r = receive();
            if (r == null) return null;
            byte[] id = new byte[16];
            NetIO.writeUuid(id, 0, speaker);
            // Rejects any packet that is not type 3 for the expected speaker, whose id fills
            // offsets 1 to 16.
            if (r[0] != 3 || !Arrays.equals(id, Arrays.copyOfRange(r, 1, 17))) throw new AssertionError("不是该说话人的音频");
            int seq = NetIO.readInt(r, 17);
            // decrypt may return null, and callers then compare null as the plaintext.
            return new Object[]{seq, CryptoUtil.decrypt(CryptoUtil.deriveKey(token), seq, Arrays.copyOfRange(r, 21, r.length))};
        }
    }
}
