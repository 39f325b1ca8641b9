/*
 * Counts the bytes passing through a wrapped stream and, after every read or skip, reports a
 * progress value scaled into minValue..maxValue to the listener; the count and whether end of
 * stream was hit can also be queried.
 */
package app.viewer;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream
{
 private long bytesRead = 0, totalLength = 0;
 private InputStream source;
 private boolean eof = false;
 private ValueWriter listener;
 private int minValue, maxValue;

 public ProgressInputStream(InputStream source, long totalLength, ValueWriter listener, int minValue, int maxValue)
 {
  this.source = source;
  this.totalLength = totalLength;
  this.listener = listener;
  this.minValue = minValue;
  this.maxValue = maxValue;
 }


 public long getBytesRead()
 {
  return bytesRead;
 }


 public boolean isEof()
 {
  return eof;
 }


 @Override
 public int read() throws IOException
 {
  int retVal;

  retVal = source.read();
  if (retVal >= 0 ) bytesRead++; else eof = true;

  notifyProgress();

  return retVal;
 }


 @Override
 public int read(byte[] data) throws IOException
 {
  int retVal;

  retVal = source.read(data);
  // A -1 result sets eof and leaves the count unchanged; a report is still sent.
  if (retVal >= 0 ) bytesRead += retVal; else eof = true;

  notifyProgress();

  return retVal;
 }


 @Override
 public int read(byte[] data, int offset, int length) throws IOException
 {
  int retVal;

  retVal = source.read(data, offset, length);
  if (retVal >= 0 ) bytesRead += retVal; else eof = true;

  notifyProgress();

  return retVal;
 }


 @Override
 public long skip(long n) throws IOException
 {
  long retVal;
  retVal = source.skip(n);
  if (retVal > 0) bytesRead += retVal;

  notifyProgress();

  return retVal;
 }


 private void notifyProgress()
 {
  if (listener == null) return;
  if (minValue < 0 || maxValue <= 0 || totalLength <= 0) return;
  // With minValue 10, maxValue 90, totalLength 1000 and 250 bytes read, this gives 10 + 0.25 * 80
  // = 30; the cap applies when more bytes arrive than totalLength predicted.
  int value = (int)(minValue + (((double)bytesRead / (double)totalLength) * ((double)maxValue - (double)minValue)));
  if (value > maxValue) value = maxValue;

  listener.writeTimestampedLog(this, value, "");
 }
}
