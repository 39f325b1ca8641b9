/*
 * Lazily created singleton that owns one listening AssociationServer and the configuration that
 * server is started with. The configuration begins as the result of cloning the shared
 * ImplementationIdentity and is adjusted by applyJobInfo from network settings. startWorker builds
 * a new server from it and returns the thread that server runs on; stopWorker stops the server and
 * forgets it.
 */
package app.viewer;

public class PrintManager {
   private static PrintManager instance = null;
   private AssociationServer worker;
   private Thread thread;
   private ImplementationIdentity settings = (ImplementationIdentity)ImplementationIdentity.getInstance().clone();
   
   public static void reset(){
	   instance = null;
   }

   public static synchronized PrintManager getInstance() {
      if(PrintManager.instance == null) {
    	  PrintManager.instance = new PrintManager();
      }

      return PrintManager.instance;
   }

/**
 * Only servers started afterwards see these values, since startWorker passes settings to the
 * server when it constructs it.
 */
public void applyJobInfo(NetworkSettings jobInfo) {
      this.settings.setPort(jobInfo.getListeningPort());
      this.settings.setBindAddress(jobInfo.getListeningAddress());
      this.settings.setTimeoutMillis(jobInfo.getArtimValue());
      this.settings.setReceiveBufferSize(jobInfo.getMaxPduSize());
      this.settings.setMaxPduLength(jobInfo.getMaxAssocCount());
      this.settings.setImplementationVersionName(jobInfo.getScpAeTitle());
   }

   public Thread startWorker() {
      this.worker = new AssociationServer(this.settings);
      this.thread = this.worker.startServer();
      return this.thread;
   }

   public void stopWorker() {
      if(this.worker != null) {
         this.worker.stopServer();
         this.worker = null;
      }

   }

}
