/*
 * Plays one audio file through a javax.sound SourceDataLine on a background thread and reports
 * state changes and progress to a LifecycleListener. run() reads the whole file into memory, opens
 * a line whose buffer holds about 0.1 s of audio, and then copies the stream to the line in chunks
 * of that size, waiting whenever the player is paused. Other threads pause, resume, seek or stop
 * the player through the shared paused, seeking and prepared flags. A common lock guards the
 * stream and the played-byte counter. Line events (START, STOP, CLOSE) drive the callbacks and a
 * 500 ms Swing timer that pushes position updates. setStartPosition and setAutoStart only take
 * effect if they are called before run() reaches them.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.swing.Timer;

public class AudioPlayer implements ActionListener, Runnable, LineListener {
    private ImageViewer viewer = null;
    private LifecycleListener callback = null;
    private Thread thread = null;
    private boolean prepared = false;
    private boolean paused = false;
    private boolean seeking = false;
    private AudioInputStream audioStream = null;
    /**
     * Guards audioStream and bytesPlayed, which are shared by the playback thread and by callers
     * of the seek and stop methods, so that a reset-and-skip never interleaves with a read.
     */
    final private Object lock = new Object(); 
    /**
     * Counts the bytes taken from the stream and handed to the line, and is overwritten by a seek.
     * Every position getter derives its value from this count.
     */
    private long bytesPlayed = 0;
    /**
     * Byte length of the decoded audio data, measured once in run(). Duration and total frame
     * count are derived from it.
     */
    private long totalBytes = 0;
    /**
     * A frame index, applied through seekToFrame once the line has started. Zero means start from
     * the beginning.
     */
    private long startPosition = 0;
    private boolean autoStart = false;
    private int frameSize = 0;
    private float frameRate = 0;
    private File file = null;
    private byte[] data = null;
    private SourceDataLine line = null;
    /**
     * Fires every 500 ms on the Swing event thread with this player as its listener. stopTimer
     * detaches the listener, so after the first stop this player receives no further ticks.
     */
    private final Timer timer = new Timer(500,this);
    public AudioPlayer(ImageViewer viewer, final File file, LifecycleListener callback) {
        this.viewer = viewer;
        this.file = file;
        this.callback = callback;
    }
    /**
     * Runs on the playback thread until the stream is exhausted or the line is closed. Any
     * exception is printed and reported through onResume.
     */
    @Override
    public void run() {
        try {
            // Remembered so that stopPlayback(true) can join this thread.
            thread = Thread.currentThread();
            if(callback != null)
                callback.onStart();
            int position = 0, read = 0;
            data = new byte[(int) file.length()];
            FileInputStream stream = new FileInputStream(file);
            // Fills the array in reads of at most 1 MiB each, until the number of bytes read
            // equals the file length.
            while(position < data.length) {
                read = stream.read(data,position,Math.min(1048576, data.length - position));
                if(read > 0)
                    position += read;
            }
            stream.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            int bufferSize = 4096;
            synchronized (lock) {
                audioStream = AudioSystem.getAudioInputStream(bais);
                // Skipping as far as possible measures the audio length in bytes. reset then
                // rewinds, so that playback starts at the first frame.
                totalBytes = audioStream.skip(Integer.MAX_VALUE);
                audioStream.reset();
                AudioFormat format = audioStream.getFormat();
                float secondsBuffer = 0.1f;
                frameSize = format.getFrameSize();
                frameRate = format.getFrameRate();
                // For example, at 44100 Hz with 4-byte frames this gives 4410 frames, so the
                // buffer is 17640 bytes, or 0.1 s of sound.
                int framesBuffered = (int) (frameRate * secondsBuffer);
                bufferSize = frameSize * framesBuffered;
                line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format, bufferSize));
                line.addLineListener(this);
                line.open(format, bufferSize); 
                // Starting the line raises the START event, which update() uses to start the timer
                // and mark the player prepared.
                line.start(); 
            }
            if(startPosition != 0)
                seekToFrame(startPosition);
            // Despite the flag's name, this path begins paused. It reports progress, marks the
            // player prepared, and then waits here until resume() clears paused or the line is
            // closed.
            if(autoStart) {
				try {
					seeking = false;
					paused = true;
					if(callback != null) {
						callback.onStop();
						callback.onProgress(getPositionMs(), getDurationMs());
					}
					startTimer();
					prepared = true;
					if(callback != null) {
						callback.onPause();
					}
                } catch(Exception e) {
                    e.printStackTrace();
                }
				while(paused && line.isOpen())
                    Thread.sleep(250);
            }
            byte[] buffer = new byte[bufferSize];
            int n = -1; 
            // The read and the counter update happen under the lock, so a concurrent seek either
            // happens entirely before this chunk or entirely after it.
            synchronized (lock) {
                n = audioStream.read(buffer);
                if(n > 0)
                    bytesPlayed += n;
            }
            while(n > 0) {
                line.write(buffer, 0, n);
                // A pause takes effect only after the chunk that was just written. Closing the
                // line also ends the wait, because isOpen() becomes false.
                while(paused && line.isOpen())
                    Thread.sleep(250);
                synchronized (lock) {
                    n = audioStream.read(buffer);
                    if(n > 0)
                        bytesPlayed += n;
                }
                Thread.yield();
            }
            // drain lets the buffered tail finish playing before the line is stopped and closed. A
            // line that was already closed by stopPlayback skips this step.
            if(line.isOpen() && line.isRunning()) {
                line.drain(); 
                line.stop();
                line.close();
            }
            stopTimer();
            if(callback != null) {
                callback.onResume();
                callback.onProgress(0, getDurationMs());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(callback != null) {
                callback.onResume();
            }
        }
    }
    /**
     * Returns the length in milliseconds, or 0 if the file does not exist or cannot be read as
     * audio. For example, 1764000 bytes with 4-byte frames at 44100 Hz gives 441000 frames, which
     * is 10.0 s, or 10000 ms.
     */
    public static long getFileDuration(File file) {
        long duration = 0;
        if(file.exists()) {
            try {
                AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);
                AudioFormat format = audioInputStream.getFormat();
                long audioFileLength = audioInputStream.skip(Integer.MAX_VALUE);
                audioInputStream.close();
                int frameSize = format.getFrameSize();
                float frameRate = format.getFrameRate();
                duration = (long)((audioFileLength / frameSize / frameRate)*1000.0);
            } catch(Exception e) {
                e.printStackTrace();
                duration = 0;
            }
        }
        return duration;
    }
    /**
     * Returns the frame count as the stream header reports it, or 0 on a missing file or an error.
     * The library reports AudioSystem.NOT_SPECIFIED when the header does not state a length.
     */
    public static long getFileFrameLength(File file) {
        long frameLength = 0;
        if(file.exists()) {
            try {
                AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);
                frameLength = audioInputStream.getFrameLength();
                audioInputStream.close();
            } catch(Exception e) {
                e.printStackTrace();
                frameLength = 0;
            }
        }
        return frameLength;
    }
    /**
     * Converts played bytes to time. For example, 176400 bytes with 4-byte frames at 44100 Hz is
     * 1.0 s, or 1000 ms.
     */
    public long getPositionMs() {
        return (long)((bytesPlayed / (double)(frameSize*frameRate))*1000);
    }
    public long getTotalFrames() {
        return (long)(totalBytes/frameSize);
    }
    public long getFramePosition() {
        return (long)(bytesPlayed/frameSize);
    }
    public long getDurationMs() {
        return (long)((getTotalFrames()/frameRate)*1000.0);
    }
    /**
     * Converts milliseconds to a byte offset, rewinds, and skips forward. bytesPlayed takes the
     * count that skip actually returned, so it stays accurate when the target lies past the end.
     */
    public void jumpToMs(long position) {
        long pos = (long)((position / (double)1000)*frameSize*frameRate);
        synchronized (lock) {
            try {
                audioStream.reset();
                bytesPlayed = (long) audioStream.skip(pos);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same rewind-and-skip as jumpToMs. Here the offset is the frame index times the frame size;
     * frame 1000 with 4-byte frames is offset 4000.
     */
    public void jumpToFrame(long frame) {
        long pos = frameSize*frame;
        synchronized (lock) {
            try {
                audioStream.reset();
                bytesPlayed = (long) audioStream.skip(pos);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Has effect only after the line has started. A paused line is already stopped, so it is only
     * closed. Exceptions are ignored. With block set, this waits for the playback thread, which
     * can only be joined once run() has recorded it.
     */
    public void stopPlayback(boolean block) {
        if(prepared) {
            try {
                seeking = false;
                if(paused) {
                    paused = false;
                    line.close();
                    synchronized (lock) {
                        audioStream.close();
                    }
                }
                else {
	                line.stop();
	                line.close();
                    synchronized (lock) {
                        audioStream.close();
                    }
                }
            } catch(Exception e) {
            }
        }
        if(block) {
            if(thread != null) {
                try {
                    thread.join();
                } catch(Exception e) {
                }
            }
        }
    }
    /**
     * paused is set before stop() is called, so the STOP event reports onPause rather than
     * treating the stop as the end of playback.
     */
    public void pause() {
        if(prepared) {
            try {
                seeking = false;
                paused = true;
                line.stop();
            } catch(Exception e) {
            }
        }
    }
    /**
     * paused is cleared even before the player is prepared. This releases the wait loops in run().
     */
    public void resume() {
        if(prepared) {
            try {
                line.start();
            } catch(Exception e) {
            }
        }
        paused = false;
    }
    /**
     * The seeking flag tells the STOP handler not to tear the player down unless the seek reached
     * the last frame. The call does nothing until run() has created the line.
     */
    public void seekToMs(long position) {
        if(line != null) {
            seeking = true;
            jumpToMs(position);
        }
    }
    public void seekToFrame(long frame) {
        if(line != null) {
            seeking = true;
            jumpToFrame(frame);
        }
    }
    /**
     * Each tick pushes the current position and duration to the callback and resets the IdleTimer.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if(evt.getSource().equals(timer)) {
            if(callback != null) {
                long position = getPositionMs();
                long duration = getDurationMs();
                callback.onProgress(position, duration);
            }
            IdleTimer.getInstance().resetIdle();
        }
    }
    /**
     * Translates line events into callbacks. START reports onStop and progress, and the first
     * START also starts the timer. STOP reports onPause when paused; otherwise it tears down,
     * unless a seek that did not land on the last frame is in progress. CLOSE always tears down,
     * reporting onResume and a progress of 0.
     */
    @Override
    public void update(LineEvent evt) {
        if(evt.getType().equals(LineEvent.Type.OPEN)) {
            // opening the line needs no handling
        } else if (evt.getType().equals(LineEvent.Type.START)) {
			if(!prepared) {
                if(callback != null) {
                    callback.onStop();
                    callback.onProgress(getPositionMs(), getDurationMs());
                }
				startTimer();
				prepared = true;
			} else {
				if(callback != null) {
					callback.onStop();
					callback.onProgress(getPositionMs(), getDurationMs());
				}
			}
            paused = false;
            seeking = false;
        } else if (evt.getType().equals(LineEvent.Type.STOP)) {
            if(paused) {
                if(callback != null) {
                    callback.onPause();
                }
            }
            else if(seeking) {
				// A stop during a seek counts as the end of playback only when the position equals
				// the total frame count.
				if(getFramePosition() == getTotalFrames()) {
	                stopTimer();
	                try {
	                    line.removeLineListener(this);
                        audioStream.close();
	                } catch(Exception e) {
	                    e.printStackTrace();
	                }
	                if(callback != null) {
	                    callback.onResume();
						callback.onProgress(0, getDurationMs());
	                }
				}
            }
            else {
                stopTimer();
                try {
                    line.removeLineListener(this);
                    audioStream.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if(callback != null) {
                    callback.onResume();
					callback.onProgress(0, getDurationMs());
                }
            }
        } else if (evt.getType().equals(LineEvent.Type.CLOSE)) {
            stopTimer();
            try {
                line.removeLineListener(this);
                audioStream.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(callback != null) {
                callback.onResume();
				callback.onProgress(0, getDurationMs());
            }
        }
    }
    private void startTimer() {
        synchronized(timer) {
            timer.start();
        }        
    }
    /**
     * Turning off repeats and removing the listener ensures that no tick reaches this player after
     * the stop.
     */
    private void stopTimer() {
        synchronized(timer) {
            timer.setRepeats(false);
            timer.removeActionListener(this);
            timer.stop();
        }
    }
	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
}
