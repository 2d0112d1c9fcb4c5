// 替身: Minecraft 的服务端玩家 (ServerPlayerEntity): UUID、所在世界、坐标, 以及替身主机给它的连接。
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;

public class class_3222 {
    public final String name;
    private final UUID uuid;
    /** 替身: 发往该玩家客户端的数据帧。 */
    public final Consumer<byte[]> connection;
    public volatile class_1937 world = new class_1937(new class_2960("minecraft", "overworld"));
    public volatile double x, y, z;

    public class_3222(String name, UUID uuid, Consumer<byte[]> connection) {
        this.name = name;
        this.uuid = uuid;
        this.connection = connection;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
