/*
 * Writes an object to a named destination; two variants also take a long time.
 */
package app.viewer;

public interface ValueWriter 
{
    public void writeValue (Object value, String destination); 
    public void writeTimestamped (Object value, long time, String destination); 
    public void writeTimestampedLog (Object value, long time, String destination); 
}
