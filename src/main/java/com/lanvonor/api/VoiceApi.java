package com.lanvonor.api;

import com.lanvonor.VoiceBridge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// 本 mod 给其他 mod 的跨 mod API. 只负责本 mod 内的 ready+connected+rooms 状态管理.
public final class VoiceApi {
    private VoiceApi() {}

    // 探测本 mod 当前是否在类路径.
    public static boolean isLoaded() {
        try {
            // With initialize=false, only presence is checked and no static initializer runs. Any
            // failure, not only ClassNotFoundException, yields false.
            Class.forName("com.lanvonor.LanvoNorMod", false, VoiceApi.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // 外部推领地语音策略（全量替换）.
    // - Map key: 外部的领地标识字符串(本端不解析)
    // - Room: 监听者/说话者 UUID 集合 + proximity 半径 + label
    public static void setRooms(Map<String, Room> rooms) {
        // This replaces the whole snapshot, so rooms missing from the new map are dropped, and
        // null clears them all.
        VoiceBridge.setRooms(rooms);
    }

    // 查询客户端已就绪的玩家 UUID.
    public static Set<UUID> getReadyPlayers() {
        return VoiceBridge.getReadyPlayers();
    }

    // 查询所有已连接的客户端 UUID.
    public static Set<UUID> getConnectedClients() {
        return VoiceBridge.getConnectedClients();
    }

    // 单条领地语音规则（监听+说话拆分）.
    //
    // 字段含义:
    // - listeners: 能"听到"领地语音的玩家 UUID 集合
    // - speakers:  能"说话"的玩家 UUID 集合
    // - proximity: 该领地内说话的 proximity 半径（格）
    public static final class Room {
        public final Set<UUID> listeners;
        public final Set<UUID> speakers;
        public final int proximity;
        public final String label;  // 可选,标记房间名字

        public Room(Set<UUID> listeners, Set<UUID> speakers, int proximity, String label) {
            // listeners and speakers must be non-null, or the HashSet copy throws
            // NullPointerException. The copies are detached from the caller's sets.
            this.listeners = Collections.unmodifiableSet(new HashSet<>(listeners));
            this.speakers = Collections.unmodifiableSet(new HashSet<>(speakers));
            // proximity is stored as given, with no range check.
            this.proximity = proximity;
            // label is never null after construction.
            this.label = label == null ? "" : label;
        }
    }
}
