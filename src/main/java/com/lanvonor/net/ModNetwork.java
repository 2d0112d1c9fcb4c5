/*
 * Defines three custom payloads under the lanvonor namespace. Hello and Bye go from server to
 * client, and ReadyAck goes from client to server. init registers their codecs and a server
 * receiver that passes the sending player's method_5667 result to VoiceBridge.markConnected. init
 * must run before sendHello, sendBye or the client handlers use these types.
 */
package com.lanvonor.net;

import com.lanvonor.VoiceBridge;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 自定义数据包定义与注册: Hello / Bye (服务端 -> 客户端) 与 ReadyAck (客户端 -> 服务端)。
 */
public final class ModNetwork {

    private ModNetwork() {}

    /** Hello: port (int) + token (字节数组) + 公开主机地址 (String, 最长 256)。 */
    public record HelloPayload(int port, String publicHost, byte[] token)
            implements class_8710 {

        public static final class_8710.class_9154<HelloPayload> TYPE =
                new class_8710.class_9154<>(
                        new class_2960("lanvonor", "hello"));

        /**
         * The wire order is port, token, host, which differs from the record's component order.
         * The writer and reader must stay in step.
         */
        public static final class_9139<ByteBuf, HelloPayload> STREAM_CODEC =
                class_9139.method_56437((buf, payload) -> {
                    class_2540 fb = new class_2540(buf);
                    fb.method_53002(payload.port());
                    fb.method_10813(payload.token());
                    // The host is written last with a limit of 256, matching the reader's limit.
                    fb.method_10788(payload.publicHost(), 256);
                }, buf -> {
                    class_2540 fb = new class_2540(buf);
                    int port = fb.readInt();
                    byte[] token = fb.method_10795();
                    // The host is optional on the wire. If no bytes remain after the token, the
                    // reader uses an empty string.
                    String host = fb.isReadable() ? fb.method_10800(256) : "";
                    return new HelloPayload(port, host, token);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Bye: 通知客户端结束语音会话。 */
    public record ByePayload() implements class_8710 {

        public static final class_8710.class_9154<ByePayload> TYPE =
                new class_8710.class_9154<>(
                        new class_2960("lanvonor", "bye"));

        /**
         * Carries no data. The writer writes nothing, and the reader builds a new empty instance.
         */
        public static final class_9139<ByteBuf, ByePayload> STREAM_CODEC =
                class_9139.method_56437((buf, payload) -> {
                }, buf -> new ByePayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** ReadyAck (客户端 -> 服务端): 服务端收到后将该玩家标记为已连接。 */
    public record ReadyAckPayload() implements class_8710 {

        public static final class_8710.class_9154<ReadyAckPayload> TYPE =
                new class_8710.class_9154<>(
                        new class_2960("lanvonor", "ready"));

        /**
         * Empty like Bye; its arrival alone is the signal.
         */
        public static final class_9139<ByteBuf, ReadyAckPayload> STREAM_CODEC =
                class_9139.method_56437((buf, payload) -> {
                }, buf -> new ReadyAckPayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** 在模组初始化时注册两个方向的 LanvoNor 数据包。 */
    public static void init() {
        PayloadTypeRegistry.playS2C().register(
                HelloPayload.TYPE, HelloPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(
                ByePayload.TYPE, ByePayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(
                ReadyAckPayload.TYPE, ReadyAckPayload.STREAM_CODEC);
        // Runs for each ReadyAck and marks the sending player connected by the player's
        // method_5667 value.
        ServerPlayNetworking.registerGlobalReceiver(ReadyAckPayload.TYPE,
                (payload, ctx) -> VoiceBridge.markConnected(ctx.player().method_5667()));
    }

    public static void sendHello(class_3222 player, int port, String publicHost, byte[] token) {
        // Turns a null host into an empty string before encoding, because the writer encodes the
        // host as a string.
        ServerPlayNetworking.send(player, new HelloPayload(port, publicHost == null ? "" : publicHost, token));
    }

    public static void sendBye(class_3222 player) {
        ServerPlayNetworking.send(player, new ByePayload());
    }
}
