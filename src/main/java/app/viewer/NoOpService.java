/*
 * A MessageService whose handle returns 0 for any message without acting on it.
 */
package app.viewer;

public class NoOpService extends MessageService
{
    public NoOpService()
    {
    }

    @Override
    public int handle(DicomMessage msg)
    {
      return 0;
    }

}
