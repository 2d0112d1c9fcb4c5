// 替身: Fabric API 的数据包类型登记表 (每个方向一份)。替身主机用登记的编解码器把数据包变成数据帧:
// 类型标识字符串, 再接编解码器写出的内容。
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();

    private final Map<String, class_9139<? super ByteBuf, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    /**
     * Only play-phase registries exist here, whereas Fabric API also has configuration ones.
     */
    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super ByteBuf, T> codec) {
        // Registering an id again silently replaces its codec here, whereas Fabric API throws.
        codecs.put(id.id().toString(), codec);
    }

    public byte[] encode(class_8710 payload) {
        String id = payload.method_56479().id().toString();
        ByteBuf buf = Unpooled.buffer();
        new class_2540(buf).method_10788(id, 256);
        codec(id).encode(buf, payload);
        return ByteBufUtil.getBytes(buf);
    }

    public class_8710 decode(byte[] frame) {
        ByteBuf buf = Unpooled.wrappedBuffer(frame);
        return codec(new class_2540(buf).method_10800(256)).decode(buf);
    }

    @SuppressWarnings("unchecked")
    private class_9139<ByteBuf, class_8710> codec(String id) {
        class_9139<ByteBuf, class_8710> codec = (class_9139<ByteBuf, class_8710>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("未登记的数据包类型 " + id);
        return codec;
    }
}
