/*
 * A Java Sound mixer provider for the tests. Each getLine call creates a new Pipe and publishes it
 * as mic for a TargetDataLine or as speaker for any other line type. It then returns a proxy of
 * the requested interface that the Pipe drives. Setting present to false makes isLineSupported
 * answer false, so opening a line finds no device.
 */
package com.lanvonor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

// 测试用的声音设备 (Java Sound 服务): 麦克风读测试放入的帧, 扬声器把写入的字节交给测试.
public final class TestSoundDevice extends MixerProvider {
    /**
     * An anonymous subclass, because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("lanvonor-test", "", "", "") {};
    static volatile boolean present = true;
    /**
     * The most recently created lines, which tests read after a session has opened.
     */
    static volatile Pipe mic;
    static volatile Pipe speaker;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return proxy(Mixer.class, (p, m, a) -> switch (m.getName()) {
            case "getMixerInfo" -> INFO;
            case "isLineSupported" -> present;
            case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
            case "getLine" -> {
                Class<?> type = ((Line.Info) a[0]).getLineClass();
                Pipe line = new Pipe();
                // Any line that is not a TargetDataLine, such as the SourceDataLine the client
                // opens, becomes the speaker.
                if (type == TargetDataLine.class) mic = line; else speaker = line;
                yield proxy(type, line);
            }
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return (T) Proxy.newProxyInstance(TestSoundDevice.class.getClassLoader(), new Class<?>[]{type}, h);
    }

    static final class Pipe implements InvocationHandler {
        final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
        volatile boolean closed;
        /**
         * Counts read calls so feed can tell when the capture thread has come back for the next
         * frame.
         */
        volatile int reads;

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws InterruptedException {
            switch (m.getName()) {
                case "close" -> closed = true;
                case "write" -> {
                    data.add(Arrays.copyOfRange((byte[]) a[0], (int) a[1], (int) a[1] + (int) a[2]));
                    return a[2];
                }
                case "read" -> {
                    reads++;
                    // A closed line, or 20 ms without a queued frame, gives a zero-length read,
                    // which the capture loop skips.
                    byte[] frame = closed ? null : data.poll(20, TimeUnit.MILLISECONDS);
                    if (frame == null) return 0;
                    // The whole queued frame is copied whatever length was requested, so fed
                    // frames must match the reader's buffer size.
                    System.arraycopy(frame, 0, a[0], (int) a[1], frame.length);
                    return frame.length;
                }
                default -> { }
            }
            return null;
        }

        /** 放入一帧, 等采集线程读走并处理完 (它再次进入 read). */
        void feed(byte[] frame) {
            data.add(frame);
            GameHost.await(data::isEmpty);
            int r = reads;
            GameHost.await(() -> reads > r);
        }
    }
}
