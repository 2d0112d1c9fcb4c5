/*
 * Connects the voice server to the Fabric server lifecycle. On mod init it loads VoiceConfig and
 * initialises ModNetwork. It then registers handlers for server start, server stopping, player
 * join, disconnect and end of tick, and each one calls a static VoiceServer method. The voice
 * server starts only after the game server has started, using the port read from VoiceConfig.PORT
 * at that moment. Every handler catches Throwable and logs it through LOGGER, so a voice failure
 * never escapes into the game server's event handling.
 */
package com.lanvonor;

import com.mojang.logging.LogUtils;
import com.lanvonor.config.VoiceConfig;
import com.lanvonor.net.ModNetwork;
import com.lanvonor.server.VoiceServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;

// 领地语音 Fabric 服务端入口.
//
// 只注册服务端事件, 每个事件处理都置于 catch(Throwable), 失败只记日志, 不上抛.
public class LanvoNorMod implements ModInitializer {
    public static final String MODID = "lanvonor";
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        // Config is loaded before any handler is registered, because the SERVER_STARTED handler
        // reads VoiceConfig.PORT.
        VoiceConfig.load();
        ModNetwork.init();

        // 服务端启动 -> 按配置端口启动语音服务端, 失败不影响 MC 启动.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                VoiceServer.start(VoiceConfig.PORT.get());
            } catch (Throwable t) {
                LOGGER.error("[\u9886\u5730\u8bed\u97f3] \u542f\u52a8\u8bed\u97f3\u670d\u52a1\u7aef\u5931\u8d25 (\u7aef\u53e3\u53ef\u80fd\u88ab\u5360\u7528), \u8bed\u97f3\u529f\u80fd\u4e0d\u53ef\u7528", t);
            }
        });

        // 服务端停止 -> 给所有已连客户端发 BYE, 再停止语音服务端.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            try {
                // sendByeToAll runs before stop() in the same try block, so if it throws, stop()
                // is skipped too and only the error is logged.
                VoiceServer.sendByeToAll(server);
                VoiceServer.stop();
            } catch (Throwable t) {
                LOGGER.error("[\u9886\u5730\u8bed\u97f3] \u505c\u6b62\u8bed\u97f3\u670d\u52a1\u7aef\u5931\u8d25", t);
            }
        });

        // 玩家登录 -> 交给语音服务端处理.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            try {
                VoiceServer.onPlayerLogin(handler.field_14140);
            } catch (Throwable t) {
                LOGGER.error("[\u9886\u5730\u8bed\u97f3] \u73a9\u5bb6\u767b\u5f55\u5904\u7406\u5931\u8d25", t);
            }
        });

        // 玩家下线 -> 按 UUID 清理语音服务端状态.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            try {
                // Logout receives handler.field_14140.method_5667() as its key, while the join
                // handler passes handler.field_14140 itself.
                VoiceServer.onPlayerLogout(handler.field_14140.method_5667());
            } catch (Throwable t) {
                LOGGER.error("[\u9886\u5730\u8bed\u97f3] \u73a9\u5bb6\u4e0b\u7ebf\u5904\u7406\u5931\u8d25", t);
            }
        });

        // 每 tick 驱动语音服务端.
        ServerTickEvents.END_SERVER_TICK.register((server) -> {
            try {
                // Runs after every server tick; an exception is logged and the next tick calls
                // tick again, so a persistent fault logs once per tick.
                VoiceServer.tick(server);
            } catch (Throwable t) {
                LOGGER.error("[\u9886\u5730\u8bed\u97f3] \u670d\u52a1\u7aef tick \u5f02\u5e38", t);
            }
        });
    }
}
