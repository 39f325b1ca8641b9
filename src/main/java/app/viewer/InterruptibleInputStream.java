/*
 * Wraps another input stream and passes every call through to it, but after each read returns it
 * checks the current thread's interrupt flag and throws an IOException when it is set, so a copy
 * loop stops at its next read.
 */
package app.viewer;

import java.io.IOException;
import java.io.InputStream;

public class InterruptibleInputStream extends InputStream
{
 private InputStream stream = null;


 public InterruptibleInputStream(InputStream stream)
 {
  this.stream = stream;
 }


 public InputStream getStream()
 {
  return this.stream;
 }


 @Override
 public int read()  throws IOException
 {
  int retVal = -1;

  retVal = this.stream.read();

  // The check runs only after the wrapped read returns, so a read that blocks is not cut short,
  // and bytes it fetched are lost to the caller. isInterrupted leaves the flag set, so every later
  // read throws too.
  if (Thread.currentThread().isInterrupted()) throw new IOException("The read operation has been interrupted");

  return retVal;
 }


 @Override
 public int read(byte[] b) throws IOException
 {
  int retVal = -1;

  retVal = this.stream.read(b);

  if (Thread.currentThread().isInterrupted()) throw new IOException("The read operation has been interrupted");

  return retVal;
 }


 @Override
 public int read(byte[] b, int off, int len) throws IOException
 {
  int retVal = -1;

  retVal = this.stream.read(b, off, len);

  if (Thread.currentThread().isInterrupted()) throw new IOException("The read operation has been interrupted");

  return retVal;
 }


 @Override
 public int available() throws IOException { return this.stream.available(); }
 @Override
 public void close() throws IOException { this.stream.close(); }
 @Override
 public void mark(int readlimit) { this.stream.mark(readlimit); }
 @Override
 public boolean markSupported() { return this.stream.markSupported(); }
 @Override
 public void reset() throws IOException { this.stream.reset(); }
 @Override
 public long skip(long n) throws IOException { return this.stream.skip(n); }
}
