/* Stand-in for the machine's audio device (a Java Sound mixer with a microphone and a speaker): one mixer whose capture
   line delivers a 440 Hz tone and whose playback lines consume bytes, both at the format's real rate. Registered for the
   test JVM only, by src/test/resources/META-INF/services/javax.sound.sampled.spi.MixerProvider. */
package standin.audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Stand-in audio device", "standin", "tone capture, timed playback", "1") { };
	static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	static final AudioFormat ANY_BE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true);
	static final AudioFormat ANY_U = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	static final AudioFormat[] FORMATS = { ANY, ANY_BE, ANY_U };
	static final Line.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	static final StandInMixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO)
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		return MIXER;
	}

	/** Lines and the mixer itself share the open/close/listener bookkeeping. */
	static class Base implements Line {
		final Line.Info info;
		final List<LineListener> listeners = new ArrayList<>();
		volatile boolean open;

		Base(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() { return info; }
		public void open() throws LineUnavailableException { open = true; fire(LineEvent.Type.OPEN, 0); }
		public void close() { if (open) { open = false; fire(LineEvent.Type.CLOSE, 0); } }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type t) { return false; }
		public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener l) { synchronized (listeners) { listeners.add(l); } }
		public void removeLineListener(LineListener l) { synchronized (listeners) { listeners.remove(l); } }

		void fire(LineEvent.Type type, long pos) {
			List<LineListener> ls;
			synchronized (listeners) { ls = new ArrayList<>(listeners); }
			for (LineListener l : ls)
				l.update(new LineEvent(this, type, pos));
		}
	}

	static class StandInMixer extends Base implements Mixer {
		StandInMixer() { super(new Line.Info(Mixer.class)); }
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] { TARGET }; }
		public Line.Info[] getSourceLineInfo(Line.Info i) { return i.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info i) { return i.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info i) { return i.matches(SOURCE) || i.matches(TARGET); }
		public Line getLine(Line.Info i) throws LineUnavailableException {
			if (i.matches(TARGET))
				return new TimedLine(TARGET, true);
			if (i.matches(SOURCE))
				return new TimedLine(SOURCE, false);
			throw new IllegalArgumentException("unsupported line: " + i);
		}
		public int getMaxLines(Line.Info i) { return AudioSystem.NOT_SPECIFIED; }
		/**
		 * No open lines are listed here, unlike a Java Sound mixer, which returns the lines
		 * currently open on it.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] l, boolean b) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] l) { }
		public boolean isSynchronizationSupported(Line[] l, boolean b) { return false; }
	}

	/** A data line whose bytes move with the clock: capture yields a tone, playback swallows what is written. */
	static class TimedLine extends Base implements TargetDataLine, SourceDataLine {
		final boolean capture;
		AudioFormat format = new AudioFormat(11025f, 8, 1, true, false);
		int bufferSize;
		volatile boolean running, active;
		long frames; // frames moved so far
		long startNanos, startFrames;

		TimedLine(Line.Info info, boolean capture) {
			super(info);
			this.capture = capture;
		}

		public void open(AudioFormat f, int size) { format = f; bufferSize = size > 0 ? size : (int) (f.getFrameRate() * f.getFrameSize() / 2); open = true; fire(LineEvent.Type.OPEN, 0); }
		public void open(AudioFormat f) { open(f, 0); }
		@Override public void open() { open(format, 0); }
		@Override public void close() { stop(); super.close(); }
		public synchronized void start() { if (!running) { running = true; active = false; startNanos = System.nanoTime(); startFrames = frames; notifyAll(); } }
		public synchronized void stop() { if (running) { running = false; if (active) fire(LineEvent.Type.STOP, frames); active = false; notifyAll(); } }
		public boolean isRunning() { return running; }
		public boolean isActive() { return active; }

		/** As on a real device, START is sent when data begins to flow, not by start() itself. */
		void engage() {
			if (running && !active) {
				active = true;
				fire(LineEvent.Type.START, frames);
			}
		}
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int available() { return capture ? (int) Math.min(bufferSize, (due() - frames) * format.getFrameSize()) : bufferSize; }
		/**
		 * Writes are paced by the clock, so nothing is queued and drain returns at once; a real
		 * line blocks until its queued data has played.
		 */
		public void drain() { }
		public void flush() { }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

		/** Frames the clock allows to have moved by now. */
		long due() {
			return running ? startFrames + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()) : frames;
		}

		/** Waits until the clock allows n more frames or the line stops; returns the frames allowed. */
		synchronized long await(long n) {
			try {
				while (running && open && due() < frames + n)
					wait(Math.max(1, (long) ((frames + n - due()) * 1000 / format.getFrameRate())));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return Math.min(n, due() - frames);
		}

		public int read(byte[] b, int off, int len) {
			if (!open)
				return -1; // a closed capture line ends the stream that reads it
			engage();
			// A len that is not whole frames leaves its tail unfilled here; a Java Sound line
			// throws IllegalArgumentException instead.
			int fs = format.getFrameSize(), n = (int) await(len / fs);
			int bits = format.getSampleSizeInBits();
			for (int i = 0; i < n; i++) {
				double v = Math.sin(2 * Math.PI * 440 * (frames + i) / format.getFrameRate()) * 0.3;
				for (int c = 0; c < format.getChannels(); c++) {
					int p = off + i * fs + c * (bits / 8);
					if (bits == 8) {
						b[p] = (byte) (v * 127 + (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? 128 : 0));
					} else {
						int s = (int) (v * 32767);
						b[p + (format.isBigEndian() ? 0 : 1)] = (byte) (s >> 8);
						b[p + (format.isBigEndian() ? 1 : 0)] = (byte) s;
					}
				}
			}
			frames += n;
			return n * fs;
		}

		public int write(byte[] b, int off, int len) {
			engage();
			// Before start() nothing is taken and 0 returns at once; a real playback line accepts
			// up to its buffer size before starting.
			long n = await(len / format.getFrameSize());
			frames += n;
			return (int) n * format.getFrameSize();
		}
	}
}
