/*
 * Runs the client entry point against the voice server in one JVM. joinAlice routes alice's game
 * frames between ClientPlayNetworking and ServerPlayNetworking, so the server's Hello reaches
 * ClientVoiceManager, which opens its lines through TestSoundDevice. Raw players such as bob send
 * and read UDP themselves, which lets each test check what alice's microphone frames turn into and
 * what her speaker receives. Settings are rewritten between steps to switch gain, voice activation
 * and key modes.
 */
package com.lanvonor;

import com.lanvonor.api.VoiceApi;
import com.lanvonor.client.LanvoNorClient;
import com.lanvonor.common.MuLaw;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2535;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// 客户端的作业 (../shared/JOBS.md 4, 5, 6, 8, 11): 真的客户端入口与真的 VoiceServer 在同一个 JVM 里.
class ClientJobsTest extends GameHost {

    /** alice 由本 JVM 里的客户端扮演: 数据帧经替身的编解码器在服务端与客户端之间来回. */
    private static class_3222 joinAlice() {
        // alice's outgoing frames are handed to ClientPlayNetworking.receive, so server payloads
        // reach the client's handlers.
        class_3222 alice = new class_3222("alice", UUID.nameUUIDFromBytes("alice".getBytes()), ClientPlayNetworking::receive);
        // The client's frames return to the server as alice's.
        ClientPlayNetworking.connection = frame -> ServerPlayNetworking.receive(alice, frame);
        // Gives the client a network handler built on a loopback address, because the session host
        // comes from there when the Hello has no public host.
        class_310.method_1551().networkHandler =
                new class_634(new class_2535(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565)));
        SERVER.join(alice);
        // The Hello is sent on the 20th tick, so the client session starts only after these ticks.
        tick(20);
        return alice;
    }

    private static UUID readyAlice() {
        UUID alice = joinAlice().method_5667();
        // Ready means the server has accepted the client's UDP HELLO.
        await(() -> VoiceApi.getReadyPlayers().contains(alice));
        return alice;
    }

    /**
     * A frame of 640 copies of the given sample.
     */
    private static short[] frame(int sample) {
        short[] f = new short[640];
        Arrays.fill(f, (short) sample);
        return f;
    }

    /**
     * Little-endian PCM, the layout the microphone line delivers and the speaker line receives.
     */
    private static byte[] le(short[] pcm) {
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }

    /**
     * Reads bob's next downlink packet and compares its plaintext with the mu-law encoding of a
     * flat frame, so sample is the value expected after input gain.
     */
    private static void assertSent(Raw listener, UUID speaker, int sample) throws Exception {
        Object[] heard = listener.hear(speaker);
        assertNotNull(heard, "没有收到采样 " + sample);
        assertArrayEquals(MuLaw.encode(frame(sample)), (byte[]) heard[1]);
    }

    /**
     * One press and release, which shouldSend in toggle mode counts as one flip.
     */
    private static void press(class_304 key) {
        key.method_23481(true);
        key.method_23481(false);
    }

    @Test
    void clientJoinsVoiceWithoutSoundDevice() {
        // With no device present neither line opens, yet the session must still join and count as
        // connected.
        TestSoundDevice.present = false;
        TestSoundDevice.mic = null;
        TestSoundDevice.speaker = null;
        UUID alice = readyAlice();
        assertTrue(VoiceApi.getConnectedClients().contains(alice));
        assertNull(TestSoundDevice.mic);
        assertNull(TestSoundDevice.speaker);
    }

    @Test
    void sessionsAreKeptAliveAndSilentOnesDropped() throws Exception {
        Raw bob = Raw.ready("bob");
        bob.send(new byte[]{4});
        // bob's PING (4) must be answered with 5. silentSince marks bob's last packet, and bob
        // sends nothing after it.
        assertEquals(5, bob.receive()[0]);
        long silentSince = System.currentTimeMillis();

        try (DatagramSocket voice = new DatagramSocket()) {
            // The long timeout covers the wait for the repeated HELLO.
            voice.setSoTimeout(25_000);
            // Pointing the public voice address at this local socket sends alice's traffic to the
            // test, so nothing answers her PINGs.
            settings(", \"publicVoiceAddress\": \"localhost:" + voice.getLocalPort() + "\"");
            long helloAt = System.currentTimeMillis();
            joinAlice();
            byte[] buf = new byte[64];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            voice.receive(p);
            // The first packet is alice's HELLO.
            assertEquals(1, buf[0]);
            int pings = 0;
            // Counts PINGs until a different packet arrives, stopping at four. The asserts then
            // require exactly two PINGs followed by a HELLO at least 15 s after the first one.
            do {
                voice.receive(p);
            } while (buf[0] == 4 && ++pings < 4);
            assertEquals(1, buf[0], "没有 PONG 15 秒后再发 HELLO");
            assertEquals(2, pings);
            assertTrue(System.currentTimeMillis() - helloAt >= 15_000);
        }

        // Sleeps until 30.5 s after bob's last packet. bob stays ready until a server tick checks
        // for silence.
        Thread.sleep(Math.max(0, silentSince + 30_500 - System.currentTimeMillis()));
        assertTrue(VoiceApi.getReadyPlayers().contains(bob.uuid()));
        tick(20);
        assertFalse(VoiceApi.getReadyPlayers().contains(bob.uuid()), "沉默 30 秒的会话被丢弃");
    }

    @Test
    void microphoneFramesAreSentByGainVoiceActivationAndPushToTalk() throws Exception {
        // Input gain 50 halves each sample, so threshold 1000 needs a raw peak of at least 2000.
        settings(", \"inputGain\": 50, \"voiceActivation\": true, \"vadThreshold\": 1000");
        UUID alice = readyAlice();
        Raw bob = Raw.ready("bob");
        // bob listens and alice speaks in the one room, so every frame alice sends is relayed to
        // bob.
        VoiceApi.setRooms(Map.of("t", new VoiceApi.Room(Set.of(bob.uuid()), Set.of(alice), 0, "t")));
        TestSoundDevice.Pipe mic = TestSoundDevice.mic;
        class_304 ptt = LanvoNorClient.pttKey;
        // Empties whatever method_1436 still has pending, so earlier key events do not count.
        while (ptt.method_1436()) { }

        // 1998 halves to 999, which is below the threshold, so only the 2000 frame is sent and
        // bob's first packet holds 1000.
        mic.feed(le(frame(1998)));
        mic.feed(le(frame(2000)));
        assertSent(bob, alice, 1000);

        // Without voice activation the key decides, so 3000, fed before the key is held, is not
        // sent.
        settings(", \"inputGain\": 50");
        mic.feed(le(frame(3000)));
        ptt.method_23481(true);
        mic.feed(le(frame(3002)));
        ptt.method_23481(false);
        // Only the frame fed while the key is held arrives, 3002 halved to 1501. 3004, fed after
        // release, is dropped, which is why 1503 is bob's next packet.
        assertSent(bob, alice, 1501);
        mic.feed(le(frame(3004)));

        settings(", \"inputGain\": 50, \"pttToggle\": true");
        while (ptt.method_1436()) { }
        // The first press turns talking on (3006 sent as 1503), the second turns it off (3008
        // dropped), and the third turns it on again (3010 sent as 1505).
        press(ptt);
        mic.feed(le(frame(3006)));
        assertSent(bob, alice, 1503);
        press(ptt);
        mic.feed(le(frame(3008)));
        press(ptt);
        mic.feed(le(frame(3010)));
        assertSent(bob, alice, 1505);
    }

    @Test
    void relayedAudioIsPlayedWithOutputGain() throws Exception {
        // Output gain 150 pushes the 30000 samples to 45000, which must clip to 32767, while the
        // -1000 samples are only scaled.
        settings(", \"outputGain\": 150");
        UUID alice = readyAlice();
        Raw bob = Raw.ready("bob");
        VoiceApi.setRooms(Map.of("t", new VoiceApi.Room(Set.of(alice), Set.of(bob.uuid()), 0, "t")));
        short[] pcm = new short[640];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i % 2 == 0 ? 30000 : -1000);
        byte[] mulaw = MuLaw.encode(pcm);
        // speak waits for bob's PONG, so the server has handled the frame before the speaker is
        // read.
        bob.speak(9, mulaw);

        short[] expected = new short[640];
        for (int i = 0; i < pcm.length; i++) {
            expected[i] = i % 2 == 0 ? Short.MAX_VALUE : (short) (MuLaw.decode(mulaw[i]) * 150 / 100);
        }
        // The odd samples expect the mu-law round trip of -1000 times 150 over 100, the same
        // integer arithmetic handlePacket uses.
        assertArrayEquals(le(expected), TestSoundDevice.speaker.data.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void byeEndsTheClientSession() {
        readyAlice();
        TestSoundDevice.Pipe mic = TestSoundDevice.mic;
        TestSoundDevice.Pipe speaker = TestSoundDevice.speaker;
        // Stopping sends alice a Bye, and its handling must close both audio lines.
        SERVER.stopping();
        assertTrue(mic.closed);
        assertTrue(speaker.closed);
    }
}
