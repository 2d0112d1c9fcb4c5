// 替身: Minecraft 游戏服务端。只有 tick 计数与玩家管理器, 以及按游戏的顺序触发 Fabric 事件的几个入口。
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private int ticks;

    public int method_3780() {
        return ticks;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void started() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    public void tick() {
        ticks++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void join(class_3222 player) {
        playerManager.method_14571().add(player);
        // The packet sender is null here, unlike in Fabric API, and each call builds a new
        // handler.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, this);
    }

    public void leave(class_3222 player) {
        playerManager.method_14571().remove(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), this);
    }
}
