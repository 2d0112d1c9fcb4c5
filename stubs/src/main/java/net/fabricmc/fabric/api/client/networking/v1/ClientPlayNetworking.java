// 替身: Fabric API 的客户端游戏网络。send 编码后交给本客户端的连接; receive 由替身主机调用。
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** 替身: 发往服务端的数据帧, 由替身主机连上服务端时设置。 */
    public static volatile Consumer<byte[]> connection = frame -> {};

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_8710 payload) {
        // Until connection is set, payloads are dropped silently here, whereas Fabric API throws
        // when not in game.
        connection.accept(PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** 替身: 服务端发来的数据帧, 解码后交给登记的处理器。 */
    @SuppressWarnings("unchecked")
    public static void receive(byte[] frame) {
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(frame);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        if (handler != null) handler.receive(payload, new Context() {});
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * This context is empty here, whereas Fabric API's context gives the client, the player and a
     * response sender.
     */
    public interface Context {
    }
}
