// Sound device stand-in: a javax.sound.sampled mixer whose microphone reads the WAV file the host names with !mic, and whose speakers print what they are given.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Listed in META-INF/services, so AudioSystem finds it: its one mixer gives a microphone
 * (TargetDataLine, 16 kHz mono 16-bit) that hears the WAV file set by {@link #microphone}, in
 * real time from start() on and then nothing more, and speakers (Clip) that play nothing but
 * print "[speakers] ..." with the format, length and gain of what they start.
 */
public class SoundDevice extends MixerProvider {
    /** What the microphone hears in: 16 kHz, 16-bit, mono, signed little-endian. */
    public static final AudioFormat MIC_FORMAT = new AudioFormat(16_000F, 16, 1, true, false);
    /**
     * Every line from getLine is built new and never tracked, so the lists of open lines further
     * down stay empty.
     */
    private static final DataLine.Info MIC = new DataLine.Info(TargetDataLine.class, MIC_FORMAT);
    // 16-bit signed PCM at any rate and channel count, in either byte order.
    private static final DataLine.Info SPEAKERS = new DataLine.Info(Clip.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final Mixer.Info INFO = new Mixer.Info("Host sound device", "standin",
            "microphone from !mic, speakers printed", "1") { };
    private static final Mixer MIXER = new Device();
    // What the microphone hears, as PCM in MIC_FORMAT; null while no file is named.
    private static volatile byte[] heard;

    /** The file the microphone hears from now on, converted to MIC_FORMAT; returns its length in seconds. */
    public static double microphone(File wav) throws IOException, UnsupportedAudioFileException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioInputStream pcm = in.getFormat().matches(MIC_FORMAT) ? in : AudioSystem.getAudioInputStream(MIC_FORMAT, in);
            byte[] bytes = pcm.readAllBytes();
            heard = bytes;
            return bytes.length / 32_000.0;
        }
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("no mixer " + info);
        }
        return MIXER;
    }

    private static final class Device implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SPEAKERS};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {MIC};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(SPEAKERS) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(MIC) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(SPEAKERS) || info.matches(MIC);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (info.matches(SPEAKERS)) {
                return new Speakers();
            }
            if (info.matches(MIC)) {
                return new Microphone();
            }
            throw new IllegalArgumentException("no line matching " + info);
        }

        // Any number of clips at once, so AudioSystem takes it as a mixing device.
        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Lists no lines even while lines from getLine are open, where a Mixer returns its open
         * source lines here and its open target lines below.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("lines can't be synchronized here");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("lines can't be synchronized here");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        /**
         * Always reports open, and open() and close() above do nothing, where a Mixer's isOpen
         * follows those calls.
         */
        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no control " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** What both lines share: open and running state, the format, the listeners told of each change. */
    private abstract static class Part implements DataLine {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        protected AudioFormat format;
        protected boolean open;
        protected boolean running;
        // Bytes played or heard so far.
        protected int position;

        protected void fire(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, getLongFramePosition());
            listeners.forEach(listener -> listener.update(event));
        }

        @Override
        public synchronized void start() {
            if (open && !running) {
                running = true;
                fire(LineEvent.Type.START);
            }
        }

        @Override
        public synchronized void stop() {
            if (running) {
                running = false;
                notifyAll();
                fire(LineEvent.Type.STOP);
            }
        }

        @Override
        public synchronized void close() {
            if (open) {
                stop();
                open = false;
                fire(LineEvent.Type.CLOSE);
            }
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return isRunning();
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        /**
         * drain and flush do nothing here, where a DataLine's drain blocks until its queued data
         * is processed and its flush discards that data.
         */
        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }

        @Override
        public int getBufferSize() {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Always 0, even when the microphone's read would return bytes without blocking, which is
         * what a TargetDataLine's available() counts.
         */
        @Override
        public int available() {
            return 0;
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            return format == null ? 0 : position / format.getFrameSize();
        }

        @Override
        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no control " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }

    /** The microphone: from start() on, the named file's bytes come as fast as 16 kHz sound would. */
    private static final class Microphone extends Part implements TargetDataLine {
        private byte[] pcm;
        private long startNanos;

        @Override
        public Line.Info getLineInfo() {
            return MIC;
        }

        @Override
        public void open() throws LineUnavailableException {
            open(MIC_FORMAT);
        }

        /**
         * The buffer size is ignored, where a DataLine's open takes it as the requested buffer
         * size.
         */
        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        @Override
        public synchronized void open(AudioFormat format) throws LineUnavailableException {
            if (!format.matches(MIC_FORMAT)) {
                throw new IllegalArgumentException("the microphone hears only " + MIC_FORMAT);
            }
            if (heard == null) {
                throw new LineUnavailableException("no microphone (name a WAV file with !mic FILE.wav)");
            }
            if (!open) {
                this.format = MIC_FORMAT;
                pcm = heard;
                position = 0;
                open = true;
                fire(LineEvent.Type.OPEN);
            }
        }

        @Override
        public synchronized void start() {
            startNanos = System.nanoTime();
            super.start();
        }

        /** Blocks until len bytes have been heard, or returns what was heard when the line stops or closes. */
        @Override
        public synchronized int read(byte[] buffer, int offset, int length) {
            int read = 0;
            // An odd length is rounded down to whole 2-byte frames, where a TargetDataLine's read
            // throws IllegalArgumentException for a length that is not a whole number of frames.
            length -= length % 2;
            while (read < length && running) {
                long due = Math.min(pcm.length, (System.nanoTime() - startNanos) * 32_000L / 1_000_000_000L & ~1L);
                int n = (int) Math.min(length - read, due - position);
                if (n > 0) {
                    System.arraycopy(pcm, position, buffer, offset + read, n);
                    position += n;
                    read += n;
                } else {
                    // Once the whole file is read the wait has no timeout and only stop() or
                    // close() wake it, whereas a capture line keeps delivering frames for as long
                    // as it runs.
                    try {
                        // After the file's end the microphone hears nothing more.
                        wait(position >= pcm.length ? 0 : 10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return read;
        }
    }

    /** The speakers: a clip that keeps what it is given and, when started, prints it and stops after its length. */
    private static final class Speakers extends Part implements Clip {
        /**
         * Setting this gain changes nothing but the number start() prints.
         */
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80F, 6.0206F, 0.01F,
                AudioSystem.NOT_SPECIFIED, 0F, "dB") { };
        private byte[] data = new byte[0];

        @Override
        public Line.Info getLineInfo() {
            return SPEAKERS;
        }

        @Override
        public void open() {
            throw new IllegalArgumentException("a clip opens with its sound");
        }

        @Override
        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            byte[] bytes = stream.readAllBytes();
            open(stream.getFormat(), bytes, 0, bytes.length);
        }

        @Override
        public synchronized void open(AudioFormat format, byte[] bytes, int offset, int length) throws LineUnavailableException {
            if (!SPEAKERS.isFormatSupported(format)) {
                throw new LineUnavailableException("the speakers play only 16-bit signed PCM, not " + format);
            }
            if (open) {
                throw new IllegalStateException("the clip is already open");
            }
            this.format = format;
            data = java.util.Arrays.copyOfRange(bytes, offset, offset + length);
            position = 0;
            open = true;
            fire(LineEvent.Type.OPEN);
        }

        @Override
        public synchronized void start() {
            if (!open || running) {
                return;
            }
            System.out.printf(Locale.ROOT, "[speakers] %s, %.2f s (%d frames), gain %.2f dB%n",
                    format, getMicrosecondLength() / 1e6, getLongFrameLength(), gain.getValue());
            super.start();
            // Nothing sounds, but the clip runs for its length, then stops as a played clip does.
            CompletableFuture.delayedExecutor(getMicrosecondLength(), TimeUnit.MICROSECONDS).execute(() -> {
                synchronized (this) {
                    position = data.length;
                    stop();
                }
            });
        }

        private long getLongFrameLength() {
            return data.length / format.getFrameSize();
        }

        @Override
        public int getFrameLength() {
            return format == null ? AudioSystem.NOT_SPECIFIED : (int) getLongFrameLength();
        }

        @Override
        public long getMicrosecondLength() {
            return format == null ? AudioSystem.NOT_SPECIFIED : (long) (getLongFrameLength() * 1_000_000L / format.getFrameRate());
        }

        @Override
        public void setFramePosition(int frames) {
            position = frames * format.getFrameSize();
        }

        @Override
        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1_000_000L));
        }

        @Override
        public void setLoopPoints(int start, int end) {
            throw new IllegalArgumentException("the speakers don't loop");
        }

        /**
         * A Clip plays its loop region count more times, where here loop and setLoopPoints above
         * always throw.
         */
        @Override
        public void loop(int count) {
            throw new IllegalArgumentException("the speakers don't loop");
        }

        @Override
        public Control[] getControls() {
            return new Control[] {gain};
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return control == FloatControl.Type.MASTER_GAIN;
        }

        @Override
        public Control getControl(Control.Type control) {
            if (control != FloatControl.Type.MASTER_GAIN) {
                throw new IllegalArgumentException("no control " + control);
            }
            return gain;
        }
    }
}
