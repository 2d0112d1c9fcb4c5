/*
 * Reads lanvonor.json from the Fabric config directory and copies each checked value into a static
 * holder that other code reads through get(). load parses the file into a Dto, apply checks each
 * value and stores it, and then the Dto is written back. Until load has run, the holders return 0,
 * false or "".
 */
package com.lanvonor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvonor.LanvoNorMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 模组配置: 从配置目录下的 lanvonor.json 读取, 超出范围的值回退为默认值。
 */
public final class VoiceConfig {

    /**
     * Only VoiceConfig can set the holder fields, so every write goes through apply.
     */
    public static final class Num { private int value; public int get() { return value; } }
    public static final class Bool { private boolean value; public boolean get() { return value; } }
    public static final class Str { private String value = ""; public String get() { return value; } }

    public static final Num  PORT                  = new Num();
    public static final Str  PUBLIC_VOICE_ADDRESS  = new Str();
    public static final Num  INPUT_GAIN           = new Num();
    public static final Num  OUTPUT_GAIN          = new Num();
    public static final Bool VOICE_ACTIVATION     = new Bool();
    public static final Num  VAD_THRESHOLD        = new Num();
    public static final Bool PTT_TOGGLE           = new Bool();
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** JSON 配置文件的结构。 */
    private static final class Dto {
        /**
         * These initial values are used when the file is missing, empty or unreadable.
         */
        int     port                 = 24565;
        String  publicVoiceAddress   = "";
        int     inputGain            = 100; // 0-200%
        int     outputGain           = 100; // 0-200%
        boolean voiceActivation      = false;
        int     vadThreshold         = 800;
        boolean pttToggle            = false;
    }

    private VoiceConfig() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("lanvonor.json");
    }

    /**
     * Synchronized, so two calls do not interleave their apply and file writes.
     */
    public static synchronized void load() {
        Dto dto = new Dto();
        Path f = file();
        try {
            if (Files.exists(f)) {
                // Gson returns null for an empty file, and that case keeps the defaults.
                Dto read = GSON.fromJson(Files.readString(f), Dto.class);
                if (read != null) {
                    // Fills in an explicit JSON null so the file written back has a string here.
                    if (read.publicVoiceAddress == null) read.publicVoiceAddress = "";
                    dto = read;
                }
            }
        } catch (Exception e) {
            // A read or parse error keeps the default Dto and is only logged.
            LanvoNorMod.LOGGER.warn("[领地语音] 配置读取失败, 使用默认值: {}", e.toString());
        }
        apply(dto);
        // Writes the Dto as read, not the checked values, so an out-of-range entry stays in the
        // file while the default is used at runtime. It also creates the file on first run.
        try { // 写回配置文件
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(dto));
        } catch (Exception ignored) {}
    }

    private static void apply(Dto d) {
        // An out-of-range value falls back to the default, not to the nearest bound: port 80
        // becomes 24565, not 1024.
        PORT.value                = clamp(d.port, 1024, 65535, 24565);
        PUBLIC_VOICE_ADDRESS.value = d.publicVoiceAddress == null ? "" : d.publicVoiceAddress;
        INPUT_GAIN.value          = clamp(d.inputGain, 0, 200, 100);
        OUTPUT_GAIN.value         = clamp(d.outputGain, 0, 200, 100);
        VOICE_ACTIVATION.value    = d.voiceActivation;
        VAD_THRESHOLD.value       = clamp(d.vadThreshold, 0, 32767, 800);
        PTT_TOGGLE.value          = d.pttToggle;
    }

    private static int clamp(int v, int min, int max, int def) {
        // Both bounds are inclusive: 0 and 200 are accepted for the gain values.
        return (v < min || v > max) ? def : v;
    }
}
