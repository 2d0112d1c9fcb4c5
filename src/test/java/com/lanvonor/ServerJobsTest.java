/*
 * Exercises the voice server through the game's join, leave, tick and stop calls and through Raw
 * players' UDP packets. It covers config loading and fallbacks, the Hello payload and its token,
 * token checks on UDP HELLO, relay by rooms, proximity and dimension, and cleanup when a player
 * leaves or the server stops. Room helpers replace the whole room map with a single room, and
 * every relayed frame is checked against one fixed plaintext.
 */
package com.lanvonor;

import com.lanvonor.api.VoiceApi;
import com.lanvonor.common.CryptoUtil;
import com.lanvonor.config.VoiceConfig;
import com.lanvonor.net.ModNetwork;
import com.lanvonor.server.VoiceServer;

import java.net.BindException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// 服务端的作业 (../shared/JOBS.md 1, 2, 3, 4, 7, 9, 10, 11) 与它们依赖的规则.
class ServerJobsTest extends GameHost {

    /**
     * 640 bytes of 0x42; every relayed frame must decrypt back to exactly these bytes.
     */
    private static final byte[] PLAIN = new byte[640];

    static {
        Arrays.fill(PLAIN, (byte) 0x42);
    }

    private static void readyAck(Raw r) {
        // Delivers a ReadyAck as though bob's client had sent it over the game connection.
        ServerPlayNetworking.receive(r.player, PayloadTypeRegistry.playC2S().encode(new ModNetwork.ReadyAckPayload()));
    }

    private static void rooms(Set<UUID> listeners, Set<UUID> speakers, int proximity) {
        // Replaces every room with a single room named t holding these listeners, speakers and
        // proximity.
        VoiceApi.setRooms(Map.of("t", new VoiceApi.Room(listeners, speakers, proximity, "t")));
    }

    private static void assertHeard(Raw listener, Raw speaker) throws Exception {
        Object[] heard = listener.hear(speaker.uuid());
        assertNotNull(heard, "没有收到音频");
        assertArrayEquals(PLAIN, (byte[]) heard[1]);
    }

    @Test
    void settingsAreLoadedAtInitialize() {
        assertTrue(Files.exists(CONFIG));
        assertEquals(port, VoiceConfig.PORT.get());
        // load wrote outputGain 900, so the entry points must already have loaded and rejected it.
        assertEquals(100, VoiceConfig.OUTPUT_GAIN.get(), "900 超出 0-200, 回退默认");
    }

    @Test
    void settingFallbacks() throws Exception {
        // A missing file yields the defaults and is written back with them.
        Files.delete(CONFIG);
        VoiceConfig.load();
        assertEquals(24565, VoiceConfig.PORT.get());
        assertTrue(Files.readString(CONFIG).contains("\"vadThreshold\": 800"), "缺失的文件写入默认值");

        // Port 80 and vadThreshold -1 are out of range and fall back to the defaults rather than
        // to the nearest limit. inputGain 200 is accepted, and a null address reads as empty.
        Files.writeString(CONFIG, "{\"port\": 80, \"inputGain\": 200, \"vadThreshold\": -1,"
                + " \"publicVoiceAddress\": null, \"pttToggle\": true}");
        VoiceConfig.load();
        assertEquals(24565, VoiceConfig.PORT.get(), "越界回退默认值, 不取边界");
        assertEquals(200, VoiceConfig.INPUT_GAIN.get());
        assertEquals(800, VoiceConfig.VAD_THRESHOLD.get());
        assertEquals("", VoiceConfig.PUBLIC_VOICE_ADDRESS.get());
        assertTrue(VoiceConfig.PTT_TOGGLE.get());

        // Unparseable JSON resets each checked value to its default.
        Files.writeString(CONFIG, "{not json");
        VoiceConfig.load();
        assertEquals(100, VoiceConfig.INPUT_GAIN.get());
        assertFalse(VoiceConfig.PTT_TOGGLE.get());
    }

    @Test
    void voiceServerStartsOnConfiguredPortAndSurvivesBusyPort() throws Exception {
        assertTrue(VoiceServer.isRunning());
        // The running voice server holds the port, so binding it here fails.
        assertThrows(BindException.class, () -> new DatagramSocket(port).close());
        SERVER.stopping();
        // With the test holding the port, a new start must leave the voice server off instead of
        // throwing.
        try (DatagramSocket busy = bindPort()) {
            SERVER.started();
            assertFalse(VoiceServer.isRunning());
        }
    }

    @Test
    void helloReachesJoiningPlayerAfterTwentyTicks() throws Exception {
        Raw bob = new Raw("bob");
        SERVER.join(bob.player);
        // There is no payload after 19 ticks; the Hello arrives on the 20th.
        tick(19);
        assertTrue(bob.frames.isEmpty());
        tick(1);
        ModNetwork.HelloPayload hello = bob.hello();
        assertEquals(port, hello.port());
        assertEquals("", hello.publicHost());
        // With no public address, the host is empty and the port is the configured one. Tokens are
        // 32 bytes.
        assertEquals(32, hello.token().length);

        SERVER.leave(bob.player);
        SERVER.join(bob.player);
        tick(20);
        // Rejoining issues a new token.
        assertFalse(Arrays.equals(hello.token(), bob.hello().token()), "每次登录都是新 token");
    }

    @Test
    void publicVoiceAddressForms() throws Exception {
        // Each row holds the configured value, the expected host and the expected port (empty
        // means the server's port). Spaces are trimmed, brackets stay in the host, and a trailing
        // :port is split off only when it is numeric.
        String[][] forms = {
                {"voice.example:25000", "voice.example", "25000"},
                {" voice.example ", "voice.example", ""},
                {"[::1]", "[::1]", ""},
                {"[::1]:25000", "[::1]", "25000"},
                {"voice.example:x", "voice.example:x", ""},
        };
        for (String[] f : forms) {
            settings(", \"publicVoiceAddress\": \"" + f[0] + "\"");
            Raw r = new Raw(f[0]);
            SERVER.join(r.player);
            tick(20);
            assertEquals(f[1], r.hello().publicHost(), f[0]);
            assertEquals(f[2].isEmpty() ? port : Integer.parseInt(f[2]), r.hello().port(), f[0]);
        }
    }

    @Test
    void helloWithTheTokenMakesReadyAndReadyAckConnected() throws Exception {
        Raw bob = new Raw("bob");
        SERVER.join(bob.player);
        tick(20);
        byte[] token = bob.hello().token();
        // A random token and a 31-byte prefix of the real one both get no PONG and leave nobody
        // ready.
        assertFalse(bob.udpHello(CryptoUtil.generateToken()), "未知 token");
        assertFalse(bob.udpHello(Arrays.copyOf(token, 31)), "长度不是 32");
        assertTrue(VoiceApi.getReadyPlayers().isEmpty());

        // The right token makes bob ready, but he counts as connected only after the ready ack.
        assertTrue(bob.udpHello(token));
        assertEquals(Set.of(bob.uuid()), VoiceApi.getReadyPlayers());
        assertTrue(VoiceApi.getConnectedClients().isEmpty());
        readyAck(bob);
        assertEquals(Set.of(bob.uuid()), VoiceApi.getConnectedClients());
    }

    @Test
    void audioIsRelayedByRoomsProximityAndDimension() throws Exception {
        Raw bob = Raw.ready("bob");
        Raw carol = Raw.ready("carol");
        Set<UUID> both = Set.of(bob.uuid(), carol.uuid());

        // bob speaks once while only carol is a room speaker and once while he is.
        rooms(both, Set.of(carol.uuid()), 0);
        bob.speak(1, PLAIN);
        rooms(both, Set.of(bob.uuid()), 0);
        bob.speak(2, PLAIN);
        assertHeard(carol, bob);

        // Proximity 10. Offsets 6, 8, 1 are sqrt(101) from the origin, just over 10, and with z 0
        // the distance is exactly 10. The nether step changes only her world.
        rooms(both, Set.of(bob.uuid()), 10);
        carol.player.x = 6;
        carol.player.y = 8;
        carol.player.z = 1;
        tick(5);
        bob.speak(3, PLAIN);
        carol.player.z = 0;
        carol.player.world = new class_1937(new class_2960("minecraft", "the_nether"));
        tick(5);
        bob.speak(4, PLAIN);
        carol.player.world = bob.player.world;
        tick(5);
        bob.speak(5, PLAIN);
        assertHeard(carol, bob);

        Raw dave = Raw.ready("dave");
        // dave listens to both bob and carol, who each send seq 6.
        rooms(Set.of(bob.uuid(), carol.uuid(), dave.uuid()), both, 0);
        bob.speak(6, PLAIN);
        // Takes carol's copy of bob's frame first, so the wait for PONG inside her speak call is
        // not met by audio.
        carol.hear(bob.uuid());
        carol.speak(6, PLAIN);
        Object fromBob = dave.hear(bob.uuid())[0];
        // The same uplink seq from two speakers must still reach dave with different downlink
        // seqs.
        assertNotEquals(fromBob, dave.hear(carol.uuid())[0], "两个说话人同一 seq, 下行 nonce 仍不同");
        assertNotEquals(6, bob.hear(carol.uuid())[0], "下行 nonce 不同于听者自己上行的 seq");
    }

    @Test
    void otherModReplacesRooms() {
        assertTrue(VoiceApi.isLoaded());
        VoiceApi.Room room = new VoiceApi.Room(Set.of(), Set.of(), 0, null);
        // setRooms replaces the whole map rather than merging into it, and null clears it.
        VoiceApi.setRooms(Map.of("a", room, "b", room));
        VoiceApi.setRooms(Map.of("c", room));
        assertEquals(Set.of("c"), VoiceBridge.getRooms().keySet());
        VoiceApi.setRooms(null);
        assertTrue(VoiceBridge.getRooms().isEmpty());
    }

    @Test
    void leavingPlayerIsForgotten() throws Exception {
        Raw bob = Raw.ready("bob");
        Raw carol = Raw.ready("carol");
        readyAck(bob);
        Set<UUID> both = Set.of(bob.uuid(), carol.uuid());
        rooms(both, both, 0);

        // Leaving drops bob from both player sets, stops relay in both directions and invalidates
        // his token.
        SERVER.leave(bob.player);
        assertEquals(Set.of(carol.uuid()), VoiceApi.getReadyPlayers());
        assertTrue(VoiceApi.getConnectedClients().isEmpty());
        carol.speak(1, PLAIN);
        assertNull(bob.receive(), "不再发给离开的玩家");
        bob.audio(2, PLAIN);
        assertNull(carol.receive(), "不再转发离开的玩家");
        assertFalse(bob.udpHello(bob.token), "token 已清除");
    }

    @Test
    void stoppingSendsByeAndClosesVoice() throws Exception {
        Raw bob = Raw.ready("bob");
        readyAck(bob);
        // Stopping must leave a Bye as bob's last payload, stop the voice server, release the port
        // and empty both player sets.
        SERVER.stopping();
        assertInstanceOf(ModNetwork.ByePayload.class,
                PayloadTypeRegistry.playS2C().decode(bob.frames.get(bob.frames.size() - 1)));
        assertFalse(VoiceServer.isRunning());
        bindPort().close();
        assertTrue(VoiceApi.getReadyPlayers().isEmpty());
        assertTrue(VoiceApi.getConnectedClients().isEmpty());
    }
}
