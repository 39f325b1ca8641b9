/*
 * Records microphone audio into a WAVE file and, depending on the mode, combines the new take with
 * the recording already at the target path. A caller builds the recorder, sets the mode and
 * offset, and runs it on a worker thread. That thread prepares the working files, finds a capture
 * format, and blocks in AudioSystem.write until stopRecording stops and closes the line. It then
 * merges and copies the result over the target. Line events and a 500 ms Swing timer report
 * progress to the PageController, and the pause, resume, refresh and setDelay calls keep it in
 * step.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class AudioRecorder implements ActionListener, Runnable, LineListener {

	/**
	 * Selects how the new take is combined with an existing file: 0 replaces it, or appends after
	 * offset frames when offset is non-zero; 1 mixes with it; 2 combines through
	 * OffsetAudioInputStream.
	 */
	private int mode = 0;

	private ImageViewer viewer = null;
	private ViewerFrame view = null;
	private PageController listener = null;
	private Thread worker = null;

	private boolean finished = false;
	private boolean started = false;

	private AudioInputStream input = null;
	private File target = null;
	private File previous = null;
	private File current = null;

	private AudioFormat format = null;
	private TargetDataLine line = null;

	private AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
	/**
	 * Fires every 500 ms on the Swing thread into actionPerformed, but only between the line's
	 * START event and its STOP or CLOSE event.
	 */
	private final Timer progressTimer = new Timer(500, this);

	private long position = 0;
	/**
	 * Counted in frames, not milliseconds; mode 1 overwrites it with the existing file's frame
	 * length in prepareFiles.
	 */
	private long offset = 0;

	public AudioRecorder(final ImageViewer viewer, final ViewerFrame view, final File target, final PageController listener) {
		this.viewer = viewer;
		this.view = view;
		this.target = target;
		this.listener = listener;

		// Only the parent folder is created here; the target file itself is written at the end of
		// mergeRecordings.
		if (!this.target.exists()) {
			File folder = this.target.getParentFile();
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}

		// Prints each mixer, its target lines and their formats to standard output; nothing found
		// here is kept or used for capture.
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();

		System.out.println("Available mixers:");

		for (int m = 0; m < mixers.length; m++) {
			System.out.println("MIXER: " + mixers[m].getName());

			Mixer mixer = AudioSystem.getMixer(mixers[m]);

			Line.Info[] lineInfos = mixer.getTargetLineInfo();
			for (int l = 0; l < lineInfos.length; l++) {
				Line.Info lineInfo = lineInfos[l];
				System.out.println("   Cur Target Line: " + lineInfos[l]);

				if (lineInfo instanceof DataLine.Info) {
					DataLine.Info dli = (DataLine.Info) lineInfo;
					AudioFormat[] formats = dli.getFormats();
					for (int f = 0; f < formats.length; f++) {
						AudioFormat format = formats[f];
						System.out.println("      Cur Audio Format: " + format);
					}
				}
			}
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	@Override
	public void run() {
		try {
			finished = false;
			worker = Thread.currentThread();

			if (listener != null) {
				// Closed here and resumed only after the merge (or after the error dialog), so the
				// controller is not active while the files change.
				listener.close();
			}

			prepareFiles();

			detectFormat();

			if (format == null || line == null) {
				showNoFormatError();

				if (listener != null) {
					listener.refresh();
					listener.resume();
				}

				return;
			}

			// Opening the line can still throw even though getLine succeeded; the catch below
			// handles that case.
			line.open(format);
			// The listener is added before start, so the START event, which launches the timer and
			// opens the page, is seen even if the line reports it during start.
			line.addLineListener(this);
			line.start();

			input = new AudioInputStream(line);
			// Blocks until the line's stream ends, which happens when stopRecording stops and
			// closes the line from another thread.
			AudioSystem.write(input, fileType, current);
			input.close();

			if (listener != null) {
				listener.pause();
			}

			mergeRecordings();

			if (listener != null) {
				listener.resume();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		finished = true;
	}

	/**
	 * Returns frames, not time: with offset 44100 and 22050 frames captured so far, the result is
	 * 66150.
	 */
	public long currentPosition() {
		if (line == null) {
			return 0;
		} else {
			return (offset + line.getLongFramePosition());
		}
	}

	private void detectFormat() {
		// A format read from the existing file is tried alone, so the new take matches the file it
		// will be merged with; if the line is refused, format becomes null and run shows the
		// error.
		if (format != null) {
			// try to open an input line in the specified format
			try {
				line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
				System.out.println("Supported acquisition format: " + format);
			} catch (Exception ex) {
				System.out.println("Unsupported acquisition format: " + format);
				format = null;
			}
		} else {
			// probably redundant
			if (format == null) {
				// All four candidates are 8-bit, mono, signed and little-endian, and they are
				// tried in rising sample rate.
				AudioFormat[] formats = new AudioFormat[4];
				formats[0] = new AudioFormat(11025f, 8, 1, true, false);
				formats[1] = new AudioFormat(16000f, 8, 1, true, false);
				formats[2] = new AudioFormat(22050f, 8, 1, true, false);
				formats[3] = new AudioFormat(44100f, 8, 1, true, false);

				boolean failed = true;

				// The loop stops at the first accepted format: if 11025 Hz is refused and 16000 Hz
				// is accepted, it ends after t = 1 and leaves that format and line set.
				for (int t = 0; failed && t < formats.length; t++) {
					try {
						format = formats[t];
						line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
						failed = false;
						System.out.println("Supported acquisition format: " + format);
					} catch (Exception ex) {
						System.out.println("Unsupported acquisition format: " + format);
						failed = true;
						format = null;
						line = null;
					}
				}
			}
		}

	}

	private void prepareFiles() {
		// derive file format and target line format from current file
		int i = 0;
		int t = 0;
		// current is null on the first run and after each successful merge, so every recording
		// starts again from the target path.
		if (current == null) {
			current = target;
		}

		if (current.exists()) {
			if ((mode == 1) || (mode == 2)) {
				try {
					AudioInputStream ain = AudioSystem.getAudioInputStream(current);
					format = ain.getFormat();
					ain.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					format = null;
				}

				if (mode == 1) {
					offset = AudioPlayer.getFileFrameLength(current);
				}

				previous = current;
				current = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");
			} else if (mode == 0) {
				// With no offset the old file is deleted and nothing is merged afterwards, so the
				// new take fully replaces it.
				if (offset == 0) {
					if (!current.delete()) {
						System.out.println("PRE - Failed to delete: " + current.getAbsolutePath());
					}

					current = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");
				} else {
					try {
						AudioInputStream ain = AudioSystem.getAudioInputStream(current);
						format = ain.getFormat();
						ain.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						format = null;
					}

					previous = current;
					current = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");
				}
			}
		} else {
			// When no file exists yet, format stays as it was, so on a first recording
			// detectFormat searches the fixed candidate list.
			current = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");
		}
	}

	private void mergeRecordings() throws UnsupportedAudioFileException, LineUnavailableException, IOException {
		int t = 0;

		// Each branch writes a new uniquely named file, deletes both inputs, and leaves current
		// pointing at the merged file. previous must be set by prepareFiles for these modes, or
		// getAudioInputStream fails.
		if (mode == 1) {
			AudioInputStream input1 = AudioSystem.getAudioInputStream(previous);
			AudioFormat format1 = input1.getFormat();
			AudioInputStream input2 = AudioSystem.getAudioInputStream(current);

			Vector inputs = new Vector();
			inputs.addElement(input1);
			inputs.addElement(input2);

			MixedAudioStream mixed = new MixedAudioStream(format1, inputs);

			File merged = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");

			FileOutputStream output1 = new FileOutputStream(merged);

			AudioSystem.write(mixed, AudioFileFormat.Type.WAVE, output1);
			mixed.close();

			output1.close();

			System.gc();

			previous.delete();
			previous = null;
			current.delete();
			current = merged;
		} else if (mode == 2) {
			AudioInputStream input1 = AudioSystem.getAudioInputStream(previous);
			AudioFormat format1 = input1.getFormat();
			AudioInputStream input2 = AudioSystem.getAudioInputStream(current);

			OffsetAudioInputStream offsetStream = new OffsetAudioInputStream(format1, input1, input2);
			offsetStream.setOffset(offset);

			File merged = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");

			FileOutputStream output1 = new FileOutputStream(merged);

			AudioSystem.write(offsetStream, AudioFileFormat.Type.WAVE, output1);
			offsetStream.close();

			output1.close();

			System.gc();

			previous.delete();
			previous = null;
			current.delete();
			current = merged;
		} else if ((mode == 0) && (offset != 0)) {
			AudioInputStream input1 = AudioSystem.getAudioInputStream(previous);
			AudioFormat format1 = input1.getFormat();

			AudioInputStream input2 = AudioSystem.getAudioInputStream(current);

			SequenceAudioInputStream seq = new SequenceAudioInputStream(format1, input1, input2);
			seq.setFirstStreamFrames(offset);

			File merged = new File(current.getParentFile(), StringUtils.nextUniqueId() + ".wav");

			FileOutputStream output1 = new FileOutputStream(merged);

			AudioSystem.write(seq, AudioFileFormat.Type.WAVE, output1);
			seq.close();

			output1.close();

			System.gc();

			previous.delete();
			previous = null;
			current.delete();
			current = merged;
		}

		// Reports the final duration of the recording before it is copied over the target.
		if (listener != null) {
			listener.setDelay(AudioPlayer.getFileDuration(current));
		}

		// The target is deleted and replaced by a copy, and then the working file is deleted, so
		// afterwards the recording exists only at the target path.
		if (current.exists()) {
			if (this.target != null) {
				if (this.target.exists()) {
					this.target.delete();
				}
				FileUtils.copyFile(current, this.target);
			}
			System.gc();

			current.delete();
			current = null;
		}
	}

	/**
	 * Does nothing to the line unless a START event has been seen. With wait set, it also blocks
	 * until run has finished merging.
	 */
	public void stopRecording(boolean wait) {
		if (started) {
			try {
				line.stop();
				line.flush();
				line.close();
			} catch (Exception ex) {
			}
		}

		if (wait && (worker != null)) {
			try {
				worker.join();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void update(LineEvent event) {
		if (event.getType().equals(LineEvent.Type.OPEN)) {
			return;
		}

		if (event.getType().equals(LineEvent.Type.START)) {
			// The started flag lets only the first START event open the listener and start the
			// timer.
			if (!started) {
				started = true;
				if (listener != null) {
					listener.open();
				}

				startTimer();
			}

			return;
		}

		if (event.getType().equals(LineEvent.Type.STOP)) {
			stopTimer();

			if (listener != null) {
				listener.refresh();
			}

			return;
		}

		if (event.getType().equals(LineEvent.Type.CLOSE)) {
			stopTimer();

			if (listener != null) {
				listener.refresh();
			}

			return;
		}

	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource().equals(progressTimer)) {
			if (listener != null) {
				// Converts microseconds to milliseconds: 2,500,000 µs gives a delay of 2500.
				position = line.getMicrosecondPosition() / 1000;
				listener.setDelay(position);
			}

			// Called on every tick while recording.
			IdleTimer.getInstance().resetIdle();
		}
	}

	private void startTimer() {
		synchronized (progressTimer) {
			progressTimer.start();
		}
	}

	private void stopTimer() {
		synchronized (progressTimer) {
			// Also removes this recorder as the timer's listener, so a later startTimer call on
			// the same instance fires no events here.
			progressTimer.setRepeats(false);
			progressTimer.removeActionListener(this);
			progressTimer.stop();
		}
	}

	private void showNoFormatError() {
		try {
			// invokeAndWait keeps the worker thread waiting until the dialog call on the Swing
			// thread returns, so run refreshes and resumes the listener only after that.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					SwingUtils.showInfoDialog(view, Messages.getPrimaryLogger().getMessage("err.dlg.noAudioAcqFormatSupported.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
							JOptionPane.ERROR_MESSAGE);
				}
			});
		} catch (Exception ex) {
		}
	}

}
