// 替身: Fabric API 的服务端 tick 事件。
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    /**
     * Fabric API's other tick events are absent here.
     */
    public static final Event<EndTick> END_SERVER_TICK =
            new Event<>(hs -> server -> hs.forEach(h -> h.onEndTick(server)));

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
