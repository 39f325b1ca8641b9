package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.io.File;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Modello di dati per le liste che mostrano il contenuto da masterizzare
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContentTableModel extends AbstractTableModel implements MessageListener {

	private ImageViewer viewer=null; //Finestra principale del viewer
	private Vector items=new Vector(); //Record di tipo paziente o studio
	private boolean queryEnabled=true, burnEnabled=true; //Utilizzati dalla frame per segnalare l'abilitazione delle azioni
	private boolean queryRunning=false, burnRunning=false; //Utilizzate per segnalare che i thread delle azioni stanno effettivamente avvenendo
	private boolean queryCancelled=false, burnCancelled=false; //Utilizzate per segnalare che le azioni sono state cancellate
	private String tempFile=""; //File temporaneo per l'aggiunta su supporto
	private DicomRecord queryRecord=null;
	private SeriesRetrieveJob queryJob=null; //L'oggetto per il retrieve dal server remoto
	private Thread queryThread=null; //Il thread che contiene la queryJob
	private BurnerThread burnerThread=null; //Il thread che fa da wrapper alla classe che effettivamente masterizza
	private Thread burnThread=null;

	public ContentTableModel(ImageViewer viewer) {
		this.viewer=viewer;
	}
	
	public Vector getItems() {
		return this.items;
	}

	public boolean isQueryEnabled() {return this.queryEnabled;}
	
	public boolean isBurnEnabled() {return this.burnEnabled;}
	
	public boolean isQueryRunning() {return this.queryRunning;}
	
	public boolean isBurnRunning() {return this.burnRunning;}
	
	// Polls in 500 ms steps until any running query thread ends, so the emptiness result includes
	// a record that reportFailure added. It blocks the caller until then.
	public boolean isEmptyAfterWait() 
	{
		while (true)
		{ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break; 
			// Interruptions and other exceptions are swallowed, so the loop just checks again.
			try {queryThread.join(500);} catch (Exception e) {}
		}
		return items.isEmpty();
	}
	
	public boolean isQueryCancelled() {return this.queryCancelled;}
	
	public boolean isBurnCancelled() {return this.burnCancelled;}

	public void setQueryEnabled(boolean v) {this.queryEnabled=v;}

	public void setBurnEnabled(boolean v) {this.burnEnabled=v;}
	
	public void setQueryRunning(boolean v) {this.queryRunning=v;}
	
	public void setBurnRunning(boolean v) {this.burnRunning=v;}
	
	public void setQueryCancelled(boolean v) {this.queryCancelled=v;}
	
	public void setBurnCancelled(boolean v) {this.burnCancelled=v;}
	
	protected void fireDataChanged()
	{
		// Table events must fire on the Swing event thread, and this can be called from the query
		// thread.
		SwingUtils.runOnEventThread(new Runnable(){ 
			public void run()
			{
				fireTableDataChanged();
			}
		},false);
	}
	
	/**
	 * Aggiunge un record selezionato dall'utente nel Browser
	 * @param item Record da aggiungere
	 */
	public synchronized void addItem(DicomRecord item) 
	{
		// Waits for the previous query so only one retrieve runs at a time and queryRecord is not
		// overwritten while a job is still in flight. The wait releases the monitor, which the query
		// thread needs to report its end through reportFailure.
		while (true)
		{ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {wait(500);} catch (Exception e) {}
		}
		
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query"))
		{
			this.queryRecord=item;
			this.queryJob=new SeriesRetrieveJob(AppState.getInstance().getPipeline());
			this.viewer.getComponentManager().addTask(this.queryJob);
			this.queryJob.addProgressListener(this);
			// Wildcard matching keys leave the search bounded only by the root record set below.
			this.queryJob.setPatientID("*");
			this.queryJob.setPatientName("*");
			this.queryJob.setStudyDate("*");
			this.queryJob.setStudyDescription("*");
			this.queryJob.setAccessionNumber("*");
			this.queryJob.setInstitutionName("*");
			this.queryJob.setRefPhysName("*");
			this.queryJob.setCallingAETitle("*");
			this.queryJob.setCalledAETitle("*");
			this.queryJob.setModality("*");
			this.queryJob.setRoot(this.queryRecord);
			this.queryJob.setQueryChildren(true);
			this.queryJob.setLoadChildren(false);
			this.queryThread=new Thread(queryJob,"QueryServerHelper");
			this.queryThread.setPriority(Thread.NORM_PRIORITY);
			this.queryThread.start();
		}
		else
		{
			if (!items.contains(item)) 
			{
				items.addElement(item);
				// Any change to the list drops the temp file, because it no longer matches the
				// content.
				deleteTempFile();
				fireDataChanged();
			}
		}
	}

	/**
	 * Rimuove dalla lista il record selezionato
	 * @param row Indice di riga del record da rimuovere 
	 */
	public void removeItemAt(int row)
	{
		while (true){ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {queryThread.join(500);} catch (Exception e) {}
		}
		items.removeElementAt(row);
		deleteTempFile();
		fireDataChanged();
	}

	/**
	 * Rimuove tutti i record dalla lista
	 */
	public void clear() {
		while (true){ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {queryThread.join(500);} catch (Exception e) {}
		}
		items.removeAllElements();
		deleteTempFile();
		fireDataChanged();
	}

	// Clears the path even when deletion is skipped, so tempFile is "" afterwards.
	public void deleteTempFile()
	{
		if (this.tempFile.length()>0) FileUtils.delete2(new File(this.tempFile));
		this.tempFile="";
	}
	
	public String getTempFile() {return this.tempFile;}
	
	public void setTempFile(String v) {this.tempFile=v;}
	
	/**
	 * @return Le serie contenute nei record della lista
	 */
	public Vector getSeriesItems() 
	{
		while (true){ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {queryThread.join(500);} catch (Exception e) {}
		}
		Vector v=new Vector();
		for (int i=0; i<items.size(); i++) 
		{
			DicomRecord el=(DicomRecord)(items.elementAt(i));
			if (el.getRecordType().equals("PATIENT"))
			{
				Patient p=(Patient)el;
				Vector vs=p.childrenOfType("STUDY",true,null);
				for (int j=0; j<vs.size(); j++)
				{
					Study2 s=(Study2)(vs.elementAt(j));
					v.addAll(s.childrenOfType("SERIES",true,null));
				}
			}
			else if (el.getRecordType().equals("STUDY"))
			{
				Study2 s=(Study2)el;
				v.addAll(s.childrenOfType("SERIES",true,null));
			} 
		}
		return v;
	}
	
	public Vector getStudyItems() 
	{
		while (true){ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {queryThread.join(500);} catch (Exception e) {}
		}
		Vector v=new Vector();
		for (int i=0; i<items.size(); i++) 
		{
			DicomRecord el=(DicomRecord)(items.elementAt(i));
			if (el.getRecordType().equals("PATIENT"))
			{
				Patient p=(Patient)el;
				v.addAll(p.childrenOfType("STUDY",true,null));
			}
			else if (el.getRecordType().equals("STUDY"))
			{
				v.addElement(el);
			} 
		}
		return v;
	}
	
	// Waits for a pending query so the burner sees the complete list before it starts.
	public void startBurn(DiscBurner dbc,ViewerFrame vframe) 
	{
		while (true){ 
			if (this.queryThread==null || !this.queryThread.isAlive()) // Attende il termine della query in corso
				break;
			try {queryThread.join(500);} catch (Exception e) {}
		}
		this.burnerThread=new BurnerThread(this.viewer,vframe,this,dbc);
		this.burnerThread.setListener(this);
		burnThread=new Thread(burnerThread);
		burnThread.setPriority(Thread.NORM_PRIORITY);
		burnThread.start();
	}

	/// Implementazione di MessageListener ///
	
	public synchronized void reportProgress(String message) {}
	
	// This listener is used as a completion signal. "QUERY_THREAD" adds the queried record if it
	// is absent and resets the query state; "BURNER_THREAD" drops the burn thread references.
	public synchronized void reportFailure(String message) 
	{
		if (message.equalsIgnoreCase("QUERY_THREAD"))
		{
			if (!this.items.contains(this.queryRecord)) 
			{
				this.items.addElement(this.queryRecord);
				deleteTempFile();
				fireDataChanged();
			}
			this.queryRecord=null;
			this.queryJob=null;
			this.queryThread=null;
		}
		else if (message.equalsIgnoreCase("BURNER_THREAD"))
		{
			this.burnerThread=null;
			this.burnThread=null;
		}
	}

	/// Interfaccia TableModel ///

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public int getRowCount() {
		return items.size();
	}

	@Override
	public String getColumnName(int colno)
	{
		if (colno==0) return Messages.getPrimaryLogger().getString("viewEditMediaContentFrame.contentTable.itemTypeCaption");
		else if (colno==1) return Messages.getPrimaryLogger().getString("viewEditMediaContentFrame.contentTable.itemDescrCaption");
		else return "";
	}

	@Override
	public Object getValueAt(int row, int col) 
	{
		// A row past the end throws instead of returning null.
		DicomRecord el=(DicomRecord)(items.elementAt(row));
		if (el==null) return null;
		if (col==0) return el.getRecordType();
		else if (col==1) {
			if (el instanceof Study2) {
				return ((Study2)el).getDisplayName(true);
			}
			return el.toString();
			
		} else return null;
	}	
	
}
