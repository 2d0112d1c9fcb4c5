// 替身: Fabric API 的服务端生命周期事件。
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    /**
     * Only two of Fabric API's server lifecycle events exist here.
     */
    public static final Event<ServerStarted> SERVER_STARTED =
            new Event<>(hs -> server -> hs.forEach(h -> h.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING =
            new Event<>(hs -> server -> hs.forEach(h -> h.onServerStopping(server)));

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
