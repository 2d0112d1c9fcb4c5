// 替身: 游戏服务端程序。像 Fabric Loader 那样加载 fabric.mod.json 的 main 入口, 每秒 20 tick,
// 在命令行给出的 TCP 游戏端口上接收玩家 (每个连接: 玩家名, 之后双向的数据帧: 长度 + 内容)。
// 加入、离开、收到的数据包与控制台命令都在服务端线程上执行。控制台命令见 README。
package net.minecraft.server;

import com.lanvonor.api.VoiceApi;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Main {
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();
    private static final Map<String, VoiceApi.Room> ROOMS = new LinkedHashMap<>();
    private static volatile boolean running = true;

    private Main() {}

    /**
     * The game port comes from the first positional argument, not from server.properties as in
     * Minecraft.
     */
    public static void main(String[] args) throws Exception {
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        SERVER.started();
        daemon(() -> accept(listener));
        daemon(Main::console);
        System.out.println("游戏服务端已启动, 游戏端口 " + args[0]);
        while (running) {
            // Each tick is timed from its own start, so time lost by a late tick is never made up,
            // whereas Minecraft catches up on missed ticks.
            long next = System.currentTimeMillis() + 50;
            for (Runnable task; (task = TASKS.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    System.out.println("出错: " + e);
                }
            }
            SERVER.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        SERVER.stopping();
        System.exit(0);
    }

    public static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** 一个数据帧: 4 字节长度, 再接内容。 */
    public static void writeFrame(DataOutputStream out, byte[] frame) {
        synchronized (out) {
            try {
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException ignored) {}
        }
    }

    /** 离线模式服务端由玩家名得出的 UUID。 */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void accept(ServerSocket listener) {
        while (true) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String name = in.readUTF();
            class_3222 player = new class_3222(name, offlineUuid(name), frame -> writeFrame(out, frame));
            TASKS.add(() -> SERVER.join(player));
            try {
                while (true) {
                    byte[] frame = in.readNBytes(in.readInt());
                    TASKS.add(() -> ServerPlayNetworking.receive(player, frame));
                }
            } finally {
                TASKS.add(() -> SERVER.leave(player));
            }
        } catch (IOException ignored) {}
    }

    private static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] a = line.trim().split("\\s+");
                TASKS.add(() -> command(a));
            }
        } catch (IOException ignored) {}
    }

    private static void command(String[] a) {
        switch (a[0]) {
            case "tp" -> {
                // An unknown name here ends in a NullPointerException that the task loop prints,
                // whereas vanilla tp reports that no entity was found.
                class_3222 p = SERVER.method_3760().method_14602(offlineUuid(a[1]));
                p.x = Double.parseDouble(a[2]);
                p.y = Double.parseDouble(a[3]);
                p.z = Double.parseDouble(a[4]);
                if (a.length > 5) {
                    String[] id = a[5].contains(":") ? a[5].split(":", 2) : new String[]{"minecraft", a[5]};
                    p.world = new class_1937(new class_2960(id[0], id[1]));
                }
            }
            case "room" -> {
                if (a[1].equals("clear")) {
                    ROOMS.clear();
                } else {
                    // Neither room nor voice is a Minecraft command; room takes a name, a number
                    // and two comma-separated player-name lists, and the whole map is passed to
                    // VoiceApi after each change.
                    ROOMS.put(a[1], new VoiceApi.Room(uuids(a[3]), uuids(a[4]), Integer.parseInt(a[2]), a[1]));
                }
                VoiceApi.setRooms(ROOMS);
            }
            case "voice" -> {
                System.out.println("ready: " + names(VoiceApi.getReadyPlayers()));
                System.out.println("connected: " + names(VoiceApi.getConnectedClients()));
            }
            // Players are not disconnected on stop here, unlike in Minecraft, so no DISCONNECT
            // event fires before exit.
            case "stop" -> running = false;
            default -> System.out.println("未知命令: " + a[0]);
        }
    }

    private static Set<UUID> uuids(String names) {
        Set<UUID> out = new HashSet<>();
        for (String n : names.split(",")) out.add(offlineUuid(n));
        return out;
    }

    private static Set<String> names(Set<UUID> uuids) {
        Set<String> out = new TreeSet<>();
        for (UUID u : uuids) {
            class_3222 p = SERVER.method_3760().method_14602(u);
            out.add(p == null ? u.toString() : p.name);
        }
        return out;
    }
}
