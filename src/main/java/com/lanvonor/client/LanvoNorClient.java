/*
 * Client entry point: it calls ModNetworkClient.init() and registers the push-to-talk binding
 * through KeyBindingHelper.
 */
package com.lanvonor.client;

import com.lanvonor.net.ModNetworkClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

// 领地语音 Fabric 客户端入口: 注册 Hello / Bye 处理与按键说话键.
@Environment(EnvType.CLIENT)
public class LanvoNorClient implements ClientModInitializer {
    // 按键说话键, 默认 V (GLFW_KEY_V = 86).
    public static volatile class_304 pttKey;

    @Override
    public void onInitializeClient() {
        ModNetworkClient.init();
        // Stored in the volatile field so the capture thread in ClientVoiceManager sees the
        // binding. Before this runs, that thread treats the key as never pressed.
        pttKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.lanvonor.push_to_talk", 86, "key.categories.lanvonor"));
    }
}
