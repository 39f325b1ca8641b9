package app.viewer;

import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays several audio streams of the same format one after the other (a recording appended to
 * the previous one).
 */
public class MixedAudioStream extends AudioInputStream {

	private List<AudioInputStream> streams;

	/**
	 * The streams are read in list order and must already be in format; the list must not change
	 * afterwards, since its enumeration is taken here.
	 */
	public MixedAudioStream(AudioFormat format, List<AudioInputStream> streams) {
		super(new SequenceInputStream(Collections.enumeration(streams)), format, totalFrames(streams));
		this.streams = streams;
	}

	private static long totalFrames(List<AudioInputStream> streams) {
		long total = 0;
		for (AudioInputStream s : streams) {
			// One stream of unknown length makes the whole length unknown.
			if (s.getFrameLength() == AudioSystem.NOT_SPECIFIED) return AudioSystem.NOT_SPECIFIED;
			total += s.getFrameLength();
		}
		return total;
	}

	@Override
	public void close() throws IOException {
		// Closes the combined stream, then every source stream.
		super.close();
		for (AudioInputStream s : streams)
			s.close();
	}
}
