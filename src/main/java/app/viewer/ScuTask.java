/*
 * Base for SCU tasks that run on their own thread. The constructor links a new ServiceRegistry, a
 * DimseManager built on it, and an Association that uses that manager; callers set the host, port,
 * AE title and listener before run. Completion is signalled by setting done under lock and calling
 * notifyAll, so callers wait on lock until done is true. This run does no network work; it only
 * records its thread and signals done.
 */
package app.viewer;

public class ScuTask implements Runnable
{
    protected Association association = null;
    protected DimseManager dispatcher = null;
    protected ServiceRegistry queue = null;
    protected DicomReceiver receiver = null;
    protected DicomSender sender = null;
    protected Thread thread = null;

    protected String host;
    protected String aeTitle;
    protected int port = 104;

    protected ValueWriter listener = null;

    /**
     * Starts at 6; StoreScu lowers it as work advances, through 5, 4, 2 and 1, ending at 0.
     */
    protected int status = 6;

    protected boolean done = false;
    protected final Object lock = new Object();


    public ScuTask(ImplementationIdentity config)
    {
        queue = new ServiceRegistry();
        dispatcher = new DimseManager(queue);
        association = new Association(config, dispatcher, false);
    }


    public void setHost(String host)
    {
        this.host = host;
    }


    public void setAeTitle(String aeTitle)
    {
        this.aeTitle = aeTitle;
    }


    public void setPort(int port)
    {
        this.port = port;
    }


    public void setListener(ValueWriter listener)
    {
        this.listener = listener;
    }

    public int getStatus( )
    {
        return status;
    }


    public void run()
    {
        thread = Thread.currentThread();


        synchronized (lock)
        {
            done = true;
            lock.notifyAll();
        }
    }


}
