// 替身: 游戏客户端程序。加载 fabric.mod.json 的 main 与 client 入口, 以玩家名连上替身服务端的游戏端口,
// 双向传送数据帧。控制台: ptt 按下或松开按键说话键, quit 退出。
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2535;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class Main {
    private Main() {}

    /**
     * Host, port and player name come from three positional arguments, where Minecraft's client
     * parses named options instead.
     */
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(args[2]);
        class_310.method_1551().networkHandler = new class_634(new class_2535(socket.getRemoteSocketAddress()));
        ClientPlayNetworking.connection = frame -> net.minecraft.server.Main.writeFrame(out, frame);
        System.out.println("已连上 " + args[0] + ":" + args[1] + ", 玩家 " + args[2]);

        net.minecraft.server.Main.daemon(() -> console(socket));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            while (true) {
                // Handlers run on this socket-reading thread here, whereas Fabric API runs play
                // receivers on the client thread.
                ClientPlayNetworking.receive(in.readNBytes(in.readInt()));
            }
        } catch (IOException e) {
            System.out.println("已与服务端断开");
        }
        System.exit(0);
    }

    private static void console(Socket socket) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                switch (line.trim()) {
                    case "ptt" -> {
                        for (class_304 key : KeyBindingHelper.REGISTERED) {
                            key.method_23481(!key.method_1434());
                            System.out.println(key + (key.method_1434() ? " 按下" : " 松开"));
                        }
                    }
                    case "quit" -> socket.close();
                    default -> System.out.println("未知命令: " + line);
                }
            }
        } catch (IOException ignored) {}
    }
}
