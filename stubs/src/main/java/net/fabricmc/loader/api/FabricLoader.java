// 替身: Fabric Loader。游戏目录为当前工作目录; 入口从类路径上每个 fabric.mod.json 读取。
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            ClassLoader cl = FabricLoader.class.getClassLoader();
            Enumeration<URL> mods = cl.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStreamReader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entry = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (entry == null || !entry.has(key)) continue;
                    // Each entry must be a plain class-name string here, whereas Fabric Loader
                    // also accepts object entries that carry an adapter and a value.
                    for (JsonElement name : entry.getAsJsonArray(key)) {
                        out.add(type.cast(Class.forName(name.getAsString(), true, cl).getDeclaredConstructor().newInstance()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("entrypoint " + key, e);
        }
        return out;
    }
}
