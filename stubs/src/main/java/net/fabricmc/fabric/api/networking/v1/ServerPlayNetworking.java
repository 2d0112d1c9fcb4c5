// 替身: Fabric API 的服务端游戏网络。send 用登记的编解码器编码后交给玩家的连接; receive 由替身主机调用。
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.connection.accept(PayloadTypeRegistry.playS2C().encode(payload));
    }

    /** 替身: 玩家发来的数据帧, 解码后交给登记的处理器。 */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, byte[] frame) {
        class_8710 payload = PayloadTypeRegistry.playC2S().decode(frame);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        if (handler != null) handler.receive(payload, () -> player);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Only player() is offered here, whereas Fabric API's context also gives the server and a
     * response sender.
     */
    public interface Context {
        class_3222 player();
    }
}
