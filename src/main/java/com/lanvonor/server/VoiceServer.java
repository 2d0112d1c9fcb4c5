/*
 * Runs the server side of a UDP voice relay. A daemon thread receives datagrams and binds each
 * client address to a player by matching a per-login token, which the game network delivers in a
 * delayed hello. Each speaker's audio is decrypted with the speaker's key and re-encrypted
 * separately for each listener. The server tick drives the shared state: it refreshes a position
 * snapshot every 5 ticks, expires silent addresses every 20 ticks and counts down pending hellos.
 * Rooms are read from VoiceBridge on every audio packet. start must run before any packet is
 * handled, and stop closes the socket, which ends the receive loop.
 */
package com.lanvonor.server;

import com.lanvonor.LanvoNorMod;
import com.lanvonor.VoiceBridge;
import com.lanvonor.api.VoiceApi;
import com.lanvonor.common.CryptoUtil;
import com.lanvonor.common.NetIO;
import com.lanvonor.common.VoiceProtocol;
import com.lanvonor.config.VoiceConfig;
import com.lanvonor.net.ModNetwork;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * 领地语音 — 服务端 UDP 语音转发引擎。
 *
 * <p>负责把收到的音频包分发到正确的听者，并维护"谁在哪个房间"、
 * "谁靠近谁"这两层实时判断。</p>
 *
 * <p><b>房间的真相来源</b>：本类只是"转发执行者"，它在转发每包音频时从
 * {@link VoiceBridge} 读取当前的房间快照，用它来决定"这包音频该发给谁"。</p>
 */
public final class VoiceServer {

    /**
     * Shared between the receive thread and the tick thread; null whenever the server is stopped.
     */
    private static DatagramSocket socket;
    private static Thread receiveThread;
    /**
     * Volatile so the receive thread sees the flag drop as soon as stop runs.
     */
    private static volatile boolean running = false;

    /** 每个在线玩家的会话临时密钥 token（32 字节） */
    private static final Map<UUID, byte[]> tokens = new ConcurrentHashMap<>();
    /** uuid → 客户端 UDP 地址 */
    private static final Map<UUID, SocketAddress> sessionByUuid = new ConcurrentHashMap<>();
    /** SocketAddress → uuid 反查 */
    private static final Map<SocketAddress, UUID> uuidByAddress = new ConcurrentHashMap<>();
    /** 最后心跳时间，用于会话超时清理 */
    private static final Map<SocketAddress, Long> lastSeen = new ConcurrentHashMap<>();
    /** 待发 HELLO 倒计时（tick 数），到 0 就发 */
    private static final Map<UUID, Integer> pendingHellos = new ConcurrentHashMap<>();
    /**
     * 每个听者的下行 seq：同一听者密钥下每包一个新 nonce。从 Integer.MIN_VALUE 起递增，
     * 不与客户端上行从 0 起的 seq 重叠。
     */
    private static final Map<UUID, Integer> downlinkSeq = new ConcurrentHashMap<>();

    /** 最近快照的玩家位置缓存 */
    public static final class PlayerPos {
        public final String dim;
        public final double x, y, z;
        public PlayerPos(String dim, double x, double y, double z) {
            this.dim = dim; this.x = x; this.y = y; this.z = z;
        }
    }
    /**
     * Replaced as a whole and never modified after being assigned, so the receive thread always
     * reads one complete snapshot; volatile publishes the new map to that thread.
     */
    private static volatile Map<UUID, PlayerPos> positions = new HashMap<>();

    private VoiceServer() {}

    public static boolean isRunning() { return running; }

    // ── 生命周期 ───────────────────────────────────────────────

    public static synchronized void start(int port) throws Exception {
        if (running) return;
        // If binding fails, the exception is thrown before running is set, so the server stays
        // stopped and start can be called again.
        socket = new DatagramSocket(new InetSocketAddress(port));
        running = true;
        receiveThread = new Thread(VoiceServer::receiveLoop, "LanvoNor-Server-UDP");
        receiveThread.setDaemon(true);
        receiveThread.start();
        LanvoNorMod.LOGGER.info("[领地语音] 语音服务端已启动, UDP 端口 {}", port);
    }

    public static synchronized void stop() {
        // Closing the socket unblocks the pending receive with a SocketException, which makes the
        // receive loop exit.
        running = false;
        if (socket != null) {
            try { socket.close(); } catch (Throwable ignored) {}
            socket = null;
        }
        tokens.clear();
        sessionByUuid.clear();
        uuidByAddress.clear();
        lastSeen.clear();
        pendingHellos.clear();
        // A fresh map is assigned rather than clearing the old one, because a forward call may
        // still be reading the previous snapshot.
        positions = new HashMap<>();
        VoiceBridge.clearAll();
        LanvoNorMod.LOGGER.info("[领地语音] 语音服务端已停止");
    }

    // ── 玩家登录/登出 ─────────────────────────────────────────

    public static void onPlayerLogin(class_3222 player) {
        UUID u = player.method_5667();
        // Any state left from an earlier session of the same UUID is dropped, so a relogin must
        // complete a new UDP hello with the new token.
        VoiceBridge.unmarkConnected(u);
        VoiceBridge.unmarkReady(u);
        removeSession(u);
        tokens.put(u, CryptoUtil.generateToken());
        // At 20 ticks per second this delays the hello by about one second.
        pendingHellos.put(u, 20); // 登录 20 tick 后再发
    }

    public static void onPlayerLogout(UUID uuid) {
        tokens.remove(uuid);
        removeSession(uuid);
        pendingHellos.remove(uuid);
        VoiceBridge.unmarkConnected(uuid);
        VoiceBridge.unmarkReady(uuid);
    }

    // ── 每 tick 调用 ──

    public static void tick(MinecraftServer server) {
        // The modulo checks below run on the server's running tick count, so the cadence does not
        // depend on when this class started.
        int tickCount = server.method_3780();
        // 每 5 tick 刷新位置快照
        if (tickCount % 5 == 0) {
            updatePositions(server);
        }
        // 每秒超时检查
        if (tickCount % 20 == 0) {
            checkTimeouts();
        }
        // HELLO 倒计时
        processPendingHellos(server);
    }

    /** 给所有在线玩家发 BYE */
    public static void sendByeToAll(MinecraftServer server) {
        try {
            for (class_3222 p : server.method_3760().method_14571()) {
                ModNetwork.sendBye(p);
            }
        } catch (Throwable ignored) {}
    }

    // ── 内部：位置快照 ────────────────────────────────────────

    private static void updatePositions(MinecraftServer server) {
        // Built off to the side and swapped in at the end; if iteration throws, the partial
        // snapshot is still published.
        Map<UUID, PlayerPos> snapshot = new HashMap<>();
        try {
            for (class_3222 p : server.method_3760().method_14571()) {
                snapshot.put(p.method_5667(), new PlayerPos(
                        p.method_37908().method_27983().method_29177().toString(),
                        p.method_23317(), p.method_23318(), p.method_23321()));
            }
        } catch (Throwable t) {
            LanvoNorMod.LOGGER.error("[领地语音] 更新位置缓存失败", t);
        }
        positions = snapshot;
    }

    private static void checkTimeouts() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<SocketAddress, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SocketAddress, Long> e = it.next();
            // Compares wall-clock milliseconds against the last HELLO, AUDIO or PING seen from
            // that address.
            if (now - e.getValue() > VoiceProtocol.SESSION_TIMEOUT_MS) {
                SocketAddress addr = e.getKey();
                UUID u = uuidByAddress.remove(addr);
                if (u != null) {
                    sessionByUuid.remove(u);
                    // Only readiness is cleared; the token stays, so the client can send a new
                    // HELLO with the same token and rebind.
                    VoiceBridge.unmarkReady(u);
                }
                it.remove();
            }
        }
    }

    // ── 延迟 HELLO ────────────────────────────────────────────

    private static void processPendingHellos(MinecraftServer server) {
        if (pendingHellos.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = pendingHellos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // A value of 20 reaches 0 on the 20th call, and the hello is sent on that call.
            int remain = e.getValue() - 1;
            if (remain <= 0) {
                // The entry is removed before sending, so a hello that cannot be sent is dropped
                // rather than retried.
                it.remove();
                sendHelloIfPossible(server, e.getKey());
            } else {
                e.setValue(remain);
            }
        }
    }

    private static void sendHelloIfPossible(MinecraftServer server, UUID uuid) {
        if (socket == null || !running) return;
        byte[] token = tokens.get(uuid);
        if (token == null) return;
        class_3222 p = server.method_3760().method_14602(uuid);
        if (p == null) return;

        // The advertised port defaults to the bound port and is overridden only by a numeric port
        // in the configured address.
        int udp = socket.getLocalPort();
        String host = "";
        try {
            String pub = VoiceConfig.PUBLIC_VOICE_ADDRESS.get();
            if (pub != null && !pub.isBlank()) {
                String s = pub.trim();
                // For "h:25000" the host is "h" and the port is 25000. A value ending in "]" or
                // without a colon becomes the host as a whole. A non-numeric port keeps the whole
                // string as the host and leaves the bound port in place.
                int idx = s.lastIndexOf(':');
                if (idx > 0 && !s.endsWith("]")) {
                    String h = s.substring(0, idx).trim();
                    String pStr = s.substring(idx + 1).trim();
                    try { udp = Integer.parseInt(pStr); if (!h.isEmpty()) host = h; }
                    catch (NumberFormatException e) { host = s; }
                } else { host = s; }
            }
        } catch (Throwable ignored) {}
        ModNetwork.sendHello(p, udp, host, token);
    }

    /**
     * Clears all three address maps for this UUID, so the reverse lookup never points at a
     * replaced address.
     */
    private static void removeSession(UUID uuid) {
        SocketAddress addr = sessionByUuid.remove(uuid);
        if (addr != null) {
            uuidByAddress.remove(addr);
            lastSeen.remove(addr);
        }
    }

    // ── UDP 接收 ──────────────────────────────────────────────

    private static void receiveLoop() {
        // Reused for every datagram; this works because handlePacket finishes, copying what it
        // keeps, before the next receive overwrites the buffer.
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handlePacket(packet);
            } catch (SocketException se) {
                // Raised when stop closes the socket; any other error is logged and the loop
                // continues.
                break;
            } catch (Throwable t) {
                LanvoNorMod.LOGGER.error("[领地语音] UDP 收包异常", t);
            }
        }
    }

    private static void handlePacket(DatagramPacket packet) {
        byte[] data = packet.getData();
        int len = packet.getLength();
        if (len < 1) return;

        SocketAddress addr = packet.getSocketAddress();
        // The first byte is read unsigned, so the type ranges from 0 to 255.
        int type = data[0] & 0xFF;

        // 包类型：1=HELLO，2=AUDIO，4=PING
        switch (type) {
            case VoiceProtocol.TYPE_HELLO -> handleHello(addr, data, len);
            case VoiceProtocol.TYPE_AUDIO_C2S -> handleAudio(addr, data, len);
            case VoiceProtocol.TYPE_PING -> handlePing(addr);
            default -> { /* 未知包类型忽略 */ }
        }
    }

    private static void handleHello(SocketAddress addr, byte[] data, int len) {
        try {
            // 格式：类型(1) + token 长度(2, 大端) + token
            if (len < 3) return;
            // Reads the token length as a big-endian 16-bit value from bytes 1 and 2.
            int tokenLen = ((data[1] & 0xFF) << 8)
                         | (data[2] & 0xFF);
            if (tokenLen != VoiceProtocol.TOKEN_LENGTH) return;
            // Rejects datagrams shorter than the header plus the declared token.
            if (len < 3 + tokenLen) return;

            byte[] token = Arrays.copyOfRange(data, 3, 3 + tokenLen);
            UUID uuid = findUuidByToken(token);
            if (uuid == null) return;

            // 清掉该玩家旧地址的映射，避免旧地址超时时连带移除新会话
            removeSession(uuid);
            sessionByUuid.put(uuid, addr);
            uuidByAddress.put(addr, uuid);
            lastSeen.put(addr, System.currentTimeMillis());
            VoiceBridge.markReady(uuid);
            // PONG answers both HELLO and PING.
            sendTo(addr, new byte[]{VoiceProtocol.TYPE_PONG});
        } catch (Throwable t) {
            LanvoNorMod.LOGGER.error("[领地语音] 处理 HELLO 失败", t);
        }
    }

    private static void handleAudio(SocketAddress addr, byte[] data, int len) {
        try {
            // Audio from an address without a completed HELLO is dropped before any parsing.
            UUID speaker = uuidByAddress.get(addr);
            if (speaker == null) return;
            // Refreshed before the length checks, so even a malformed packet from a bound address
            // keeps its session alive.
            lastSeen.put(addr, System.currentTimeMillis());

            // 格式：类型(1) + seq(4) + 密文
            if (len < 5) return;
            // The seq is the speaker's nonce, used only for decryption; forward picks each listener's own.
            int seq = NetIO.readInt(data, 1);
            byte[] encrypted = Arrays.copyOfRange(data, 5, len);
            if (encrypted.length == 0) return;

            byte[] token = tokens.get(speaker);
            if (token == null) return;
            // The key is derived from the speaker's token on every packet.
            byte[] key = CryptoUtil.deriveKey(token);
            byte[] plain = CryptoUtil.decrypt(key, seq, encrypted);
            // A null or empty result from decryption ends handling without forwarding.
            if (plain == null || plain.length == 0) return;

            forward(speaker, plain);
        } catch (Throwable t) {
            LanvoNorMod.LOGGER.error("[领地语音] 处理 AUDIO 失败", t);
        }
    }

    private static void handlePing(SocketAddress addr) {
        if (uuidByAddress.containsKey(addr)) {
            lastSeen.put(addr, System.currentTimeMillis());
            sendTo(addr, new byte[]{VoiceProtocol.TYPE_PONG});
        }
    }

    // ── 转发 ──────────────────────────────────────────────────

    /**
     * 把音频转发给所有"理论上该听到"的玩家。
     *
     * <p>以主模组当前的房间快照为准：</p>
     * <ul>
     *   <li>只有"说话的人"在目标房间的 {@code speakers} 名单中时才转发</li>
     *   <li>只给目标房间的听者名单中存在、且已 ready 的玩家发</li>
     *   <li>proximity&lt;=0 → 全房间可听；proximity&gt;0 → 只给同维度半径内的听者</li>
     * </ul>
     */
    private static void forward(UUID speaker, byte[] mulaw) {
        Map<String, VoiceApi.Room> rooms = VoiceBridge.getRooms();
        if (rooms.isEmpty()) return;

        // 收集目标听者 UUID 集合
        Set<UUID> targets = new HashSet<>();
        for (VoiceApi.Room room : rooms.values()) {
            // Rooms that do not list the speaker contribute no listeners.
            if (!room.speakers.contains(speaker)) continue;  // 说话人必须被授权
            int prox = room.proximity;
            for (UUID listener : room.listeners) {
                if (listener.equals(speaker)) continue;
                // withinRange is false when either player is missing from the snapshot, so a
                // player who joined since the last refresh hears nothing in proximity rooms.
                if (prox > 0 && !withinRange(speaker, listener, prox)) continue;
                // The set ensures a listener shared by several rooms still receives only one copy.
                targets.add(listener);
            }
        }

        for (UUID listener : targets) {
            // Listeners without a completed HELLO, or whose session timed out, are skipped.
            if (!VoiceBridge.isReady(listener)) continue;
            SocketAddress addr = sessionByUuid.get(listener);
            if (addr == null) continue;

            byte[] listenerToken = tokens.get(listener);
            if (listenerToken == null) continue;
            byte[] listenerKey = CryptoUtil.deriveKey(listenerToken);

            // Encrypted per listener with that listener's own key and next downlink seq.
            int seq = downlinkSeq.merge(listener, Integer.MIN_VALUE, (last, first) -> last + 1);
            byte[] encrypted = CryptoUtil.encrypt(listenerKey, seq, mulaw);
            if (encrypted == null) continue;

            // 下行音频：类型 3(1) + 说话人 UUID(16) + seq(4) + 密文
            byte[] out = new byte[1 + 16 + 4 + encrypted.length];
            out[0] = VoiceProtocol.TYPE_AUDIO_S2C;
            NetIO.writeUuid(out, 1, speaker);
            NetIO.writeInt(out, 17, seq);
            System.arraycopy(encrypted, 0, out, 17 + 4, encrypted.length);
            sendTo(addr, out);
        }
    }

    private static boolean withinRange(UUID a, UUID b, int proximity) {
        PlayerPos pa = positions.get(a);
        PlayerPos pb = positions.get(b);
        if (pa == null || pb == null) return false;
        if (!pa.dim.equals(pb.dim)) return false;
        double dx = pa.x - pb.x, dy = pa.y - pb.y, dz = pa.z - pb.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return dist <= proximity;
    }

    // ── 工具方法 ──────────────────────────────────────────────

    private static UUID findUuidByToken(byte[] token) {
        // Scans every token linearly and compares contents rather than references.
        for (Map.Entry<UUID, byte[]> e : tokens.entrySet()) {
            if (Arrays.equals(e.getValue(), token)) return e.getKey();
        }
        return null;
    }

    /**
     * Send errors are swallowed, so one unreachable listener does not stop forwarding to the
     * others.
     */
    private static void sendTo(SocketAddress addr, byte[] data) {
        try {
            if (socket == null) return;
            socket.send(new DatagramPacket(data, data.length, addr));
        } catch (Throwable ignored) {}
    }
}
