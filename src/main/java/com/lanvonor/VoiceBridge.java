/*
 * Holds the shared voice state in static fields: a room snapshot that setRooms replaces wholesale,
 * and two concurrent UUID sets for ready players and connected clients, changed through the mark
 * and unmark methods. getRooms returns the map reference directly, which is safe here because that
 * map is never mutated after it is assigned. The set getters return fresh unmodifiable copies, so
 * callers do not see later changes. clearAll resets all three fields.
 */
package com.lanvonor;

import com.lanvonor.api.VoiceApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// 本 mod 内部状态桥接器: 保存外部推送的领地房间快照, 以及就绪/已连接的玩家集合.
//
// 设计原则:
// - 线程安全: 房间快照用 volatile 引用 + 不可变 Map, 玩家集合用并发 Set, 对外只返回不可变副本.
public final class VoiceBridge {
    private VoiceBridge() {}

    // 外部通过 VoiceApi 推送的所有领地快照 (key = 领地标识).
    // 结构: 领地 -> {listeners: Set<UUID>, speakers: Set<UUID>, proximity: int, label: String}.
    private static volatile Map<String, VoiceApi.Room> rooms = Collections.emptyMap();

    // 客户端就绪的玩家集合.
    private static final Set<UUID> readyPlayers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    // 已连接的客户端.
    private static final Set<UUID> connectedClients =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void setRooms(Map<String, VoiceApi.Room> r) {
        // The incoming map is copied before wrapping, so later edits to the caller's map are not
        // seen, and null becomes an empty map; only the map is copied, and Room objects are
        // shared.
        rooms = r == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(r));
    }

    public static Map<String, VoiceApi.Room> getRooms() {
        return rooms;
    }

    public static Set<UUID> getReadyPlayers() {
        // Copying into a HashSet gives a point-in-time snapshot; because the concurrent set
        // iterates weakly consistently, a concurrent add may or may not appear.
        return Collections.unmodifiableSet(new HashSet<>(readyPlayers));
    }

    public static Set<UUID> getConnectedClients() {
        return Collections.unmodifiableSet(new HashSet<>(connectedClients));
    }

    public static void markReady(UUID uuid) {
        readyPlayers.add(uuid);
    }

    public static void unmarkReady(UUID uuid) {
        readyPlayers.remove(uuid);
    }

    public static boolean isReady(UUID uuid) {
        return readyPlayers.contains(uuid);
    }

    public static void markConnected(UUID uuid) {
        connectedClients.add(uuid);
    }

    public static void unmarkConnected(UUID uuid) {
        connectedClients.remove(uuid);
    }

    public static void clearAll() {
        readyPlayers.clear();
        connectedClients.clear();
        rooms = Collections.emptyMap();
    }
}
