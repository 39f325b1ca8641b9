package app.viewer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Application-wide flags, and the AVI movie writer used by the series export: one video stream
 * of JPEG-compressed frames (Motion JPEG) in a RIFF AVI file with an idx1 index.
 */
public class AppConstants
{
	/** True in a demo build: the screen choices of the general settings are locked. */
	public static boolean demoMode = false;

	public enum Format { JPG }

	// RIFF + hdrl LIST (avih, strl LIST with strh and strf) + movi LIST header
	private static final int HEADER_SIZE = 224;

	private RandomAccessFile out;
	private int depth;
	private float videoQuality = 0.9f;
	private int timeScale = 1;
	private int frameRate = 30;
	private int width = -1;
	private int height = -1;
	private int maxFrameSize = 0;
	private ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frameCount = 0;

	/**
	 * Creates (or truncates) the AVI file; only the JPG format is supported.
	 */
	public AppConstants(File file, Format format, int depth) throws IOException
	{
		this.depth = depth;
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		// Zeros reserve the header so frames start at byte 224. close seeks back and fills it in.
		out.write(new byte[HEADER_SIZE]);
	}

	/** JPEG quality of the frames, 0..1. */
	public void setVideoQuality(float quality)
	{
		videoQuality = quality;
	}

	/** Time units per second; the frame rate is frameRate / timeScale frames per second. */
	public void setTimeScale(int timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * Appends one frame. The first frame sets the movie size.
	 */
	public void writeFrame(RenderedImage image) throws IOException
	{
		// Only the first frame sets the header size. Later frames are still encoded at their own
		// size.
		if (width < 0)
		{
			width = image.getWidth();
			height = image.getHeight();
		}

		// Drawn into an RGB image so any source type is encoded as a three-channel JPEG.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawRenderedImage(image, new AffineTransform());
		g.dispose();

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(videoQuality);
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(jpeg);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(rgb, null, null), param);
		writer.dispose();
		ios.close();
		byte[] data = jpeg.toByteArray();

		// idx1 entry: offset relative to the "movi" fourcc, keyframe flag
		ByteBuffer entry = le(16);
		// The movi fourcc is at byte 220, so the first frame, written at 224, gets offset 4.
		entry.put(fourcc("00dc")).putInt(0x10).putInt((int) (out.getFilePointer() - (HEADER_SIZE - 4))).putInt(data.length);
		index.write(entry.array());

		ByteBuffer chunk = le(8);
		chunk.put(fourcc("00dc")).putInt(data.length);
		out.write(chunk.array());
		out.write(data);
		// RIFF chunks are padded to an even length. The pad byte is not counted in the chunk size.
		if ((data.length & 1) != 0)
			out.write(0);
		maxFrameSize = Math.max(maxFrameSize, data.length);
		frameCount++;
	}

	/**
	 * Writes the index and the headers, then closes the file.
	 */
	public void close() throws IOException
	{
		// The movi list ends where the index begins.
		long moviEnd = out.getFilePointer();
		ByteBuffer idx = le(8);
		idx.put(fourcc("idx1")).putInt(index.size());
		out.write(idx.array());
		out.write(index.toByteArray());
		long fileEnd = out.getFilePointer();

		int w = Math.max(width, 0);
		int h = Math.max(height, 0);
		// Clamped to at least 1 so the rate divisions below cannot divide by zero.
		int scale = Math.max(timeScale, 1);
		int rate = Math.max(frameRate, 1);
		ByteBuffer b = le(HEADER_SIZE);
		// The RIFF size excludes its own 8-byte id and size field.
		b.put(fourcc("RIFF")).putInt((int) (fileEnd - 8)).put(fourcc("AVI "));
		// 192 = 4 hdrl + 64 avih + 12 strl header + 64 strh + 48 strf.
		b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		// main header
		b.put(fourcc("avih")).putInt(56);
		// Microseconds per frame, for example scale 1 and rate 30 give 33333. 0x10 marks that an
		// idx1 index is present.
		b.putInt((int) (1000000L * scale / rate)).putInt(maxFrameSize * rate / scale).putInt(0).putInt(0x10);
		b.putInt(frameCount).putInt(0).putInt(1).putInt(maxFrameSize).putInt(w).putInt(h);
		b.putInt(0).putInt(0).putInt(0).putInt(0);
		// stream header
		b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		b.put(fourcc("strh")).putInt(56);
		b.put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0);
		b.putInt(scale).putInt(rate).putInt(0).putInt(frameCount).putInt(maxFrameSize).putInt(-1).putInt(0);
		b.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
		// stream format: BITMAPINFOHEADER
		b.put(fourcc("strf")).putInt(40);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) depth).put(fourcc("MJPG"));
		b.putInt(w * h * depth / 8).putInt(0).putInt(0).putInt(0).putInt(0);
		// Counted from the movi fourcc at byte 220, so a movie without frames gives 4.
		b.put(fourcc("LIST")).putInt((int) (moviEnd - (HEADER_SIZE - 4))).put(fourcc("movi"));
		out.seek(0);
		out.write(b.array());
		out.close();
	}

	private static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String id)
	{
		return id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
