/*
 * Client side of the handshake. Hello's port, host and token are passed to
 * ClientVoiceManager.onHello, and Bye triggers onBye. sendReadyAck sends the empty ReadyAck that
 * the server turns into VoiceBridge.markConnected.
 */
package com.lanvonor.net;

import com.lanvonor.client.ClientVoiceManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * 仅客户端: 处理 Hello / Bye 数据包并发送 ReadyAck。
 */
@Environment(EnvType.CLIENT)
public final class ModNetworkClient {

    private ModNetworkClient() {}

    /**
     * Must run on the client before any Hello or Bye arrives, or those packets have no handler.
     */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(ModNetwork.HelloPayload.TYPE,
                (payload, ctx) -> ClientVoiceManager.onHello(
                        payload.port(), payload.publicHost(), payload.token()));
        ClientPlayNetworking.registerGlobalReceiver(ModNetwork.ByePayload.TYPE,
                (payload, ctx) -> ClientVoiceManager.onBye());
    }

    /** 通知服务端客户端已就绪。 */
    public static void sendReadyAck() {
        ClientPlayNetworking.send(new ModNetwork.ReadyAckPayload());
    }
}
