// 替身: Fabric API 的玩家连接事件。
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    /**
     * Fabric API's INIT event is absent here, so only JOIN and DISCONNECT exist.
     */
    public static final Event<Join> JOIN =
            new Event<>(hs -> (handler, sender, server) -> hs.forEach(h -> h.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(hs -> (handler, server) -> hs.forEach(h -> h.onPlayDisconnect(handler, server)));

    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
