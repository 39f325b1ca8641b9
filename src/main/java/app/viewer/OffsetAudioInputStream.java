/*
 * Presents two audio streams as one, with second spliced into first at a frame offset. Bytes
 * before offset*frameSize come from first, the next second.getFrameLength() frames come from
 * second, and the rest come from first, which resumes where it stopped. position counts the bytes
 * delivered and selects the source on each read. The reported length is the sum of both streams'
 * lengths.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class OffsetAudioInputStream extends AudioInputStream 
{
	private AudioFormat format=null;
	private AudioInputStream first=null;
	private AudioInputStream second=null;
	private long offset=0;
	private long position=0;
	private long frameLength=0;
	
	
	public OffsetAudioInputStream(AudioFormat format, AudioInputStream first, AudioInputStream second)
	{
		// The base class gets an empty stream and an unspecified length, and every read is
		// overridden. frameSize is set from the format so byte positions can be compared with
		// frame counts.
		super(new ByteArrayInputStream(new byte[0]), format, AudioSystem.NOT_SPECIFIED);
		this.format=format;
		this.first=first;this.second=second;
		frameSize=this.format.getFrameSize();
	}
	
	public void setOffset(long offset)
	{
		this.offset=offset;
	}
	
	@Override
	public long getFrameLength()
	{
		// The total is cached once it is non-zero; a total of 0 is recomputed on every call.
		if (frameLength!=0) return frameLength;
		frameLength=0;
		if (first!=null) frameLength+=first.getFrameLength();
		if (second!=null) frameLength+=second.getFrameLength();
		return frameLength;
	}
	
	@Override
	public int read() throws IOException 
	{
		if (position>=getFrameLength()*frameSize) return -1;
		AudioInputStream stream=null;
		if (position>=offset*frameSize && position<offset*frameSize+second.getFrameLength()*frameSize) stream=second;
		else
		{
			stream=first;
		}
		int ret=stream.read();
		if (ret!=-1) position++;
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException 
	{
		if (position>=getFrameLength()*frameSize) return -1; // we check if we have already reached the limit
		AudioInputStream stream=null;
		// A bulk read goes to a single stream only when the whole range from position to
		// position+len lies before the splice, after it, or inside it. Otherwise stream stays
		// null.
		if (position<offset*frameSize && position+len<offset*frameSize) stream=first;
		else if (position>=offset*frameSize+second.getFrameLength()*frameSize) stream=first;
		else if (position>=offset*frameSize && position<offset*frameSize+second.getFrameLength()*frameSize && position+len<offset*frameSize+second.getFrameLength()*frameSize) stream=second;
	    int ret=0;
	    int readTotal=0;
		if (stream!=null)
		{
			ret=stream.read(b, off, len);
			if (ret!=-1) 
			{
				readTotal+=ret;
				position+=ret;
			}
		}
		else
		{
		    // the requested range crosses a stream boundary, so read byte by byte
		    while (readTotal < len && readTotal+off<b.length && ret!=-1) 
		    {
		    	// Each single-byte read selects its source again, so the copy switches streams
		    	// exactly at the boundary.
		    	ret=read();
			    if (ret!=-1)
			    {
			    	b[off+readTotal]=(byte)(ret & 0xff);
			    	readTotal++;
			    }
		    }
		}
	    // Returns -1 only when nothing was read and the source has reached its end.
	    if (readTotal==0 && ret==-1) return -1;

		return readTotal;
	}

	@Override
	public long skip(long n) throws IOException 
	{
	    throw new IOException("skip() is not implemented in class SequenceInputStream.");	
	}

	@Override
	public int available() throws IOException 
	{
		AudioInputStream stream=null;
		if (position>=getFrameLength()*frameSize) return 0; // we check if we have already reached the limit
		if (position>=offset*frameSize && position<offset*frameSize+second.getFrameLength()*frameSize) stream=second;
		else
		{
			stream=first;
		}

		return stream.available();
	}

	@Override
	public void close() throws IOException 
	{
		if (first!=null) first.close();
		if (second!=null) second.close();
	}

	@Override
	public void reset() throws IOException 
	{
	    throw new IOException("reset() is not implemented in class SequenceInputStream.");
	}

	@Override
	public void mark(int readlimit) 
	{
		throw new RuntimeException("mark() is not implemented in class SequenceInputStream.");
	}

	@Override
	public boolean markSupported() 
	{
		return false;
	}	

}
