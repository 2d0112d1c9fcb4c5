// 替身: Minecraft 游戏客户端 (MinecraftClient), 只带当前的网络处理器。
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    /** 替身: 连上服务端时由替身主机设置。 */
    public volatile class_634 networkHandler;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
