/*
 * Abstract node of a tree of DICOM directory records. createRecord picks a subclass from a
 * directory item's record-type element. loadFrom fills the common fields, lets the subclass read
 * its own through readFields, attaches the record under its parent or to the file set, and then
 * loads the chain of lower-level items by offset, recursively. Records keep parent, child and
 * sibling links and report changes to weakly held DicomRecordListener objects. buildDicomFile
 * turns a record and its series, study and patient ancestors into a DicomObject, and fromXml,
 * readXml and writeXml give an XML round trip.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DicomRecord implements Cloneable, Comparable 
{
  /**
   * Sibling links, set only by addChild when a child is appended after the current last child;
   * removeAllChildren does not reset them.
   */
  protected DicomRecord previous = null;
  protected DicomRecord next = null;
  protected DicomRecord parent = null;
  /**
   * Raw Vector of DicomRecord; addChild never adds an entry equal to an existing child, and
   * equality by default compares toString output.
   */
  protected Vector children = new Vector();
  /**
   * loadFrom sets this to true only when the element read at 0004,1410 holds 0xFFFF.
   */
  protected boolean inUse = true;
  protected boolean readOnly = false;
  /**
   * Default used until loadFrom replaces it with the dataset's charset or the value of a non-empty
   * 0008,0005 element.
   */
  protected String characterSet = "ISO_IR 100";
  protected String recordType = "";
  protected String filePath = "";
  protected String sopClassUid = "";
  protected String sopInstanceUid = "";
  protected String transferSyntaxUid = "";
  protected boolean ancillary = false;
  /**
   * Mirrored into the dataset's 0004,1400 element by setOffset; loadFrom stores here the offset of
   * the next record in the same chain.
   */
  protected long offset;
  /**
   * Offset of the first lower-level item, read by loadFrom from 0004,1420; zero means there is no
   * child chain to walk.
   */
  protected long childOffset;
  /**
   * file is where loadFrom looks up items by offset; copyDetached clears it together with fileSet
   * and dataset.
   */
  protected DicomObject file = null;
  protected DicomTree fileSet = null;
  /**
   * Directory item the record was read from, or the one a writeRecord override builds; loadFrom
   * and setOffset read it.
   */
  protected SequenceItem dataset = null;
  protected int referenceCount = 0;
  /**
   * Nesting count changed by lock and unlock; any positive value reads as locked.
   */
  protected int lockCount = 0;
  protected boolean hidden = false;
  // records built from a loaded object before they are merged into the tree
  protected boolean temporary = false;

  /**
   * Weak references, so a listener stays registered only while something else holds it strongly;
   * cleared entries are pruned whenever the list is walked.
   */
  protected final ArrayList<WeakReference<DicomRecordListener>> listeners = new ArrayList<>();

  /**
   * Duplicates are not filtered, so adding the same listener twice makes it hear each event twice.
   */
  public void addListener(DicomRecordListener listener) {
    synchronized (listeners) {
      listeners.add(new WeakReference<>(listener));
    }
  }

  /**
   * Removes only the first entry equal to listener and prunes cleared entries met before it; the
   * lock is taken afresh for each step, so the list can change between steps.
   */
  public void removeListener(DicomRecordListener listener) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      synchronized (listeners) {
        if (i < listeners.size()) {
          DicomRecordListener l = listeners.get(i).get();
          if (l != null) {
            if (l.equals(listener)) {
              listeners.remove(i);
              altDone = true;
            }
            i++;
          }
          else {
            // No increment after a removal: the next entry has shifted into index i.
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
    }
  }

  /**
   * Each fire method takes one live listener under the lock and calls it outside the lock, so a
   * callback can add or remove listeners without blocking on this list. The index moves on only
   * past a live entry, because removing a cleared one shifts the next into place.
   */
  public void fireChildrenCleared(DicomRecord src) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      DicomRecordListener l = null;
      synchronized (listeners) {
        if (i < listeners.size()) {
          l = listeners.get(i).get();
          if (l != null) {
            i++;
          }
          else {
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
      if (l != null) {
        l.onChildrenCleared(src);
      }
    }
  }

  /**
   * Same walk as fireChildrenCleared; the setters below raise it only when the stored value
   * differs from the new one.
   */
  public void fireChanged(DicomRecord src) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      DicomRecordListener l = null;
      synchronized (listeners) {
        if (i < listeners.size()) {
          l = listeners.get(i).get();
          if (l != null) {
            i++;
          }
          else {
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
      if (l != null) {
        l.onChanged(src);
      }
    }
  }

  /**
   * Raised by addChild after the child has been linked, parented and stored in the file set.
   */
  public void fireChildAdded(DicomRecord src, DicomRecord child) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      DicomRecordListener l = null;
      synchronized (listeners) {
        if (i < listeners.size()) {
          l = listeners.get(i).get();
          if (l != null) {
            i++;
          }
          else {
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
      if (l != null) {
        l.onChildAdded(src, child);
      }
    }
  }

  /**
   * Raised by every lock and unlock call, even when isLocked does not change, for example when the
   * count goes from 1 to 2.
   */
  public void fireLockChanged(DicomRecord src) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      DicomRecordListener l = null;
      synchronized (listeners) {
        if (i < listeners.size()) {
          l = listeners.get(i).get();
          if (l != null) {
            i++;
          }
          else {
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
      if (l != null) {
        l.onLockChanged(src);
      }
    }
  }

  /**
   * Raised only by setReferenceCount, and only when the count differs.
   */
  public void fireCountChanged(DicomRecord src) {
    boolean altDone = false;
    int i = 0;
    while (!altDone) {
      DicomRecordListener l = null;
      synchronized (listeners) {
        if (i < listeners.size()) {
          l = listeners.get(i).get();
          if (l != null) {
            i++;
          }
          else {
            listeners.remove(i);
          }
        }
        else {
          altDone = true;
        }
      }
      if (l != null) {
        l.onCountChanged(src);
      }
    }
  }

  /**
   * Used for records read from a directory item; the string fields keep their defaults until
   * loadFrom fills them.
   */
  public DicomRecord(DicomObject inFile, DicomTree inFileSet, SequenceItem inDataset)
  {
    file = inFile;
    fileSet = inFileSet;
    dataset = inDataset;
  }

  /**
   * Used for records built without a dataset, as fromXml does; dataset stays null, so loadFrom
   * cannot be used on such a record.
   */
  public DicomRecord(String recType, String path, String classUid, String instUid, DicomTree inFileSet)
  {
    recordType = recType;
    filePath = path;
    sopClassUid = classUid;
    sopInstanceUid = instUid;
    fileSet = inFileSet;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // Object.clone gives a shallow field-by-field copy, which copyDetached relies on.
    return super.clone();
  }

  /**
   * Returns a copy cut off from the tree: links, children, file, file set and dataset are reset,
   * while every other field, the listeners list object included, is left as the shallow clone made
   * it. Returns null if cloning fails.
   */
  public DicomRecord copyDetached() 
  {
    DicomRecord copy = null;
    try 
    {
      copy = (DicomRecord)clone();
      copy.previous = null;
      copy.next = null;
      copy.parent = null;
      copy.children = new Vector();
      copy.file = null;
      copy.fileSet = null;
      copy.dataset = null;
    }
    catch (CloneNotSupportedException e) 
    {
      e.printStackTrace();
    }
    return copy;
  }

  public void copyFrom(DicomRecord src) 
  {
    // Copies flags and identity strings only, not tree links or offsets; the path and UID setters
    // fire onChanged for each value that differs, the first three setters fire nothing.
    this.setInUse(src.inUse);
    this.setReadOnly(src.readOnly);
    setCharacterSet(src.characterSet);
    setRecordType(src.recordType);
    setFilePath(src.filePath);
    setSopClassUid(src.sopClassUid);
    setSopInstanceUid(src.sopInstanceUid);
    setTransferSyntaxUid(src.transferSyntaxUid);
  }
  
  public boolean isReadOnly() 
  {
      return readOnly;
  }

  public ItemQueue toDicomFile() 
  {
    // Builds the file whatever isFixed or the ancillary flag say.
    return buildDicomFile(false);
  }

  public ItemQueue buildDicomFile(boolean fixedOnly) 
  {
    ItemQueue objs = new ItemQueue();
    // Yields one DicomObject, or an empty queue when fixedOnly is set and the record is neither
    // fixed nor ancillary; the base isFixed is always false, so for a class that keeps it only the
    // ancillary flag lets such a record through.
    if (!fixedOnly || isFixed() || isAncillary()) 
    {
      String path = getFullPath();
      DicomObject obj = new DicomObject(path, true);
      obj.setSopClassUid(sopClassUid);
      obj.setSopInstanceUid(sopInstanceUid);
      obj.setParentSequence(this);
      // The instance number comes from whichever listed subclass this is, and image records also
      // give their frame count; any other record leaves both unset.
      if (this instanceof EncapsulatedDocRecord) 
      {
        obj.setInstanceNumber(((EncapsulatedDocRecord)this).getInstanceNumber());
      }
      else if (this instanceof ImageRecord) 
      {
        obj.setInstanceNumber(((ImageRecord)this).getImageNumber());
        obj.setNumberOfFrames(((ImageRecord)this).getNumOfFrames());
      }
      else if (this instanceof KeyObjectDocument) 
      {
        obj.setInstanceNumber(((KeyObjectDocument)this).getInstanceNumber());
      }
      else if (this instanceof PresentationState) 
      {
        obj.setInstanceNumber(((PresentationState)this).getInstanceNumber());
      }
      else if (this instanceof RtDose) 
      {
        obj.setInstanceNumber(((RtDose)this).getInstanceNumber());
      }
      else if (this instanceof RtPlan) 
      {
        obj.setInstanceNumber(((RtPlan)this).getInstanceNumber());
      }
      else if (this instanceof RtStructureSet) 
      {
        obj.setInstanceNumber(((RtStructureSet)this).getInstanceNumber());
      }
      else if (this instanceof RtTreatmentRecord) 
      {
        obj.setInstanceNumber(((RtTreatmentRecord)this).getInstanceNumber());
      }
      else if (this instanceof SrDocument) 
      {
        obj.setInstanceNumber(((SrDocument)this).getInstanceNumber());
      }
      // Series, study and patient fields are copied only while each ancestor has the expected
      // type, so a record whose parent is not a SeriesNode gets none of them.
      if (getParent() instanceof SeriesNode) {
	      SeriesNode series = (SeriesNode)getParent();
	      obj.setSeriesInstanceUid(series.getSeriesUid());
	      obj.setSeriesDescription(series.getSeriesDescription());
	      obj.setModality(series.getModality());
	      obj.setSeriesNumber(series.getSeriesNumber());      	
	      if (series.getParent() instanceof Study2) {
		      Study2 study = (Study2)series.getParent();
		      obj.setStudyUid(study.getStudyInstanceUid());
          obj.setStudyDate(study.getStudyDate());
          obj.setStudyTime(study.getStudyTime());
          obj.setStudyDescription(study.getStudyDescription());
          // The study ID goes to the study ID field (setNumberOfFrames took it before, overwriting
          // the frame count set above for image records).
          obj.setStudyId(study.getStudyId());
          obj.setAccessionNumber(study.getAccessionNumber());
          obj.setReferringPhysician(study.getRefPhysName());
          obj.setReferencedValue(study.getCallingAeTitle());
          obj.setReferencedPath(study.getCalledAeTitle());
          if (study.getParent() instanceof Patient) {
		        Patient patient = (Patient)study.getParent();
		        obj.setPatientId(patient.getPatientId());
		        obj.setIssuer(patient.getIssuer());
		        obj.setPatientName(patient.getName());
		        obj.setBirthDate(patient.getBirthDate());
		        obj.setSex(patient.getSex());
	        }
	      }
      }
      objs.add(obj);
    } 
    return objs;
  }

  static public DicomRecord createRecord(DicomObject obj, DicomTree fileSet, SequenceItem item) 
  {
    DicomRecord rec = null;

    String type = "";
    // A missing or empty record-type element, or a name not listed below, gives a PlainNode;
    // matching ignores case, so "image" yields an ImageRecord. A present element is cast to
    // CodeStringValue, so it must be of that type.
    DicomElement elem = (DicomElement)item.findElement("0004,1430");
    if (elem == null || elem.getValueLength() == 0) 
    {
      return new PlainNode(obj, fileSet, item);
    }
    String recType = ((CodeStringValue)elem).getValue();

    if (recType.equalsIgnoreCase("PATIENT")) 
    {
      rec = new Patient(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("STUDY")) 
    {
      rec = new Study2(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("SERIES")) 
    {
      rec = new SeriesNode(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("IMAGE")) 
    {
      rec = new ImageRecord(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("PRESENTATION")) 
    {
      rec = new PresentationState(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("ENCAP DOC")) 
    {
      rec = new EncapsulatedDocRecord(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("SR DOCUMENT")) 
    {
      rec = new SrDocument(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("RT DOSE")) 
    {
      rec = new RtDose(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("RT STRUCTURE SET")) 
    {
      rec = new RtStructureSet(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("RT PLAN")) 
    {
      rec = new RtPlan(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("RT TREAT RECORD")) 
    {
      rec = new RtTreatmentRecord(obj, fileSet, item);
    }
    else if (recType.equalsIgnoreCase("KEY OBJECT DOC")) 
    {
      rec = new KeyObjectDocument(obj, fileSet, item);
    }
    else 
    {
      rec = new PlainNode(obj, fileSet, item);
    }
    return rec;
  }

  public boolean hasChildren()
  {
    return children.size() > 0;
  }

  public DicomTree getFileSet()
  {
    return fileSet;
  }

  public Vector sortedChildren(boolean sortFlag, Comparator comp)
  {
    // With sortFlag false the live children vector is returned, so changes by the caller alter the
    // tree; with it true a sorted clone comes back, ordered by comp or, when comp is null, by each
    // record's compareTo.
    if (!sortFlag)
    {
      return children;
    }
    Vector vec = (Vector)children.clone();
    if (comp != null)
    {
      Collections.sort(vec, comp);
    }
    else
    {
      Collections.sort(vec);
    }
    return vec;
  }

  public Vector childrenOfType(String recType, boolean sortFlag, Comparator comp)
  {
    // Type matching ignores case; the result is always a new vector, sorted the same way as
    // sortedChildren when sortFlag is set.
    Vector vec = new Vector();
    for (int i=0; i < children.size(); i++)
    {
      DicomRecord child = (DicomRecord)children.elementAt(i);
      if (child.getRecordType().equalsIgnoreCase(recType))
      {
        vec.addElement(child);
      }
    }
    if (sortFlag)
    {
      if (comp != null)
      {
        Collections.sort(vec, comp);
      }
      else
      {
        Collections.sort(vec);
      }
    }
    return vec;
  }

  public void addChildrenOfType(Vector vec, String recType, boolean sortFlag, Comparator comp)
  {
    // Appends to vec in place; a null vec is ignored.
    if (vec == null)
    {
      return;
    }
    Vector addVec = childrenOfType(recType, sortFlag, comp);
    vec.addAll(addVec);
  }

  public boolean isLocked()
  {
    return lockCount > 0;
  }

  public int getReferenceCount()
  {
    return referenceCount;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public DicomRecord getParent()
  {
    return parent;
  }

  public String getRecordType()
  {
    return recordType;
  }

  public String getFilePath()
  {
    return filePath;
  }

  public String getSopClassUid()
  {
    return sopClassUid;
  }

  public String getSopInstanceUid()
  {
    return sopInstanceUid;
  }

  public boolean isAncillary()
  {
    return ancillary;
  }

  public boolean isFixed()
  {
    return false;
  }

  /**
   * Prefixes filePath with the directory part of the file set label unless filePath starts with an
   * http, https, ftp or file scheme, then turns backslashes into slashes. Example: label
   * dir/sub/DICOMDIR and filePath IMG\0001 give dir/sub/IMG/0001. The trim looks only for '/', so
   * a label without one is prepended whole.
   */
  public String getFullPath()
  {
    String path = filePath;
    String base = "";
    
    if (fileSet != null && !filePath.toLowerCase().startsWith("http:") && !filePath.toLowerCase().startsWith("https:") 
	     && !filePath.toLowerCase().startsWith("ftp:") && !filePath.toLowerCase().startsWith("file:")) {
	    base = fileSet.getLabel();
	    if (base != null && base.length() > 0) {
	      int ix = base.lastIndexOf("/");
	      if (ix != -1) {
	        base = base.substring(0, ix+1);
	      }
	    }
	  }
    path = base + filePath;
    return path.replace('\\', '/');
  }

  public void setRecordType(String recordType)
  {
    this.recordType = recordType;
  }

  public void setParent(DicomRecord parent)
  {
    this.parent = parent;
  }

  public void setPrevious(DicomRecord rec)
  {
    previous = rec;
  }

  public void setNext(DicomRecord rec)
  {
    next = rec;
  }

  public void setCharacterSet(String charSet)
  {
    characterSet = charSet;
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
    
    // When the dataset has a 0004,1400 element whose value array is non-null, offset goes into the
    // first slot of that array; a record without a dataset keeps the value only in the field.
    if (dataset != null)
    {
      UnsignedLongElement elem = (UnsignedLongElement)dataset.findElement("0004,1400");
      if (elem != null)
      {
        long values[] = elem.getValues();
        if (values != null) {
	        values[0] = offset;
	      }
      }
    }
  }

  public void setFileSet(DicomTree fileSet)
  {
    this.fileSet = fileSet;
  }

  /**
   * Fires onChanged only when the new value differs under ObjectUtil.equalsNullSafe, as do the
   * other identity setters and setAncillary.
   */
  public void setFilePath(String path)
  {
    if (!ObjectUtil.equalsNullSafe(filePath, path)) {
      filePath = path;
      fireChanged(this);
    }
  }

  public void setSopClassUid(String uid)
  {
    if (!ObjectUtil.equalsNullSafe(sopClassUid, uid)) {
      sopClassUid = uid;
      fireChanged(this);
    }
  }

  public void setSopInstanceUid(String uid)
  {
    if (!ObjectUtil.equalsNullSafe(sopInstanceUid, uid)) {
      sopInstanceUid = uid;
      fireChanged(this);
    }
  }

  public void setTransferSyntaxUid(String uid)
  {
    if (!ObjectUtil.equalsNullSafe(transferSyntaxUid, uid)) {
      transferSyntaxUid = uid;
      fireChanged(this);
    }
  }

  public void setAncillary(boolean ancillary)
  {
    if (this.ancillary != ancillary) {
      this.ancillary = ancillary;
      fireChanged(this);
    }
  }

  /**
   * Calls must be balanced with unlock: after two locks and one unlock the count is 1 and isLocked
   * is still true.
   */
  public void lock()
  {
    lockCount++;
    fireLockChanged(this);
  }

  public void unlock()
  {
    lockCount--;
    fireLockChanged(this);
  }

  public void setInUse(boolean inUse)
  {
      this.inUse = inUse;
  }

  public void setReadOnly(boolean flag)
  {
    readOnly = flag;
  }

  public void setReferenceCount(int count)
  {
    if (referenceCount != count) {
      referenceCount = count;
      fireCountChanged(this);
    }
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public void setTemporary(boolean temporary)
  {
    this.temporary = temporary;
  }

  /**
   * Returns the child actually kept in the tree. If an equal child is already present, that
   * existing record is returned and nothing is linked, registered or fired, so callers must go on
   * with the returned record. Otherwise the child is linked after the last child, parented, stored
   * in the file set and announced. Adding any child unhides this record.
   */
  public DicomRecord addChild(DicomRecord child)
  {
    setHidden(false);
    int idx = children.indexOf(child);
    if (idx != -1)
    {
      return (DicomRecord)children.elementAt(idx);
    }
    DicomRecord prev = null;
    if (children.size() > 0)
    {
      prev = (DicomRecord)children.elementAt(children.size()-1);
      prev.setNext(child);
      child.setPrevious(prev);
    }
    child.setParent(this);
    children.addElement(child);
    if (fileSet != null)
    {
      fileSet.storeEntry(child, true);
    }
    fireChildAdded(this, child);
    return child;
  }

  /**
   * Unregisters each child from the file set and clears its parent before emptying the vector; an
   * empty list returns early, so no onChildrenCleared is fired.
   */
  public void removeAllChildren()
  {
    if (children.isEmpty()) return;
    
    for (int i=0; i<children.size(); i++)
    {
      DicomRecord child = (DicomRecord)children.elementAt(i);
      if (fileSet != null)
      {
        fileSet.removeEntry(child);
      }
      child.setParent((DicomRecord)null);
    }

    children.removeAllElements();
    fireChildrenCleared(this);
  }

    /**
     * Reads the common directory fields from dataset, lets the subclass read its own, attaches
     * this record and then loads its lower-level chain. dataset and file must be set, and fileSet
     * too when parent is null.
     */
    public void loadFrom(DicomRecord parent, int depth) 
    { 
      DicomRecord rec; 
      DicomElement elem = (DicomElement)dataset.findElement("0004,1410"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  // Only the value 0xFFFF gives true; any other value, 0 included, gives false.
	  inUse = ((UnsignedShortElement)elem).getValues()[0] == 0xFFFF; 
      } 
      elem = (DicomElement)dataset.findElement("0004,1430"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  recordType = ((CodeStringValue)elem).getValue(); 
      } 
      elem = (DicomElement)dataset.findElement("0004,1500"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  filePath = ((CodeStringValue)elem).getValue(); 
      } 
      else 
      { 
	  // Without a path element, an offset element can point at another item; that item is loaded
	  // as an Offset record with this record as its parent, and its file path is taken over.
	  elem = (DicomElement)dataset.findElement("0004,1504"); 
	  if (elem != null) 
	  { 
	      long offset =  ((UnsignedLongElement)elem).getValues()[0]; 
	      if (file.getItemAtOffset(offset) != null) 
	      { 
		  Offset offsetRec = new Offset(file, fileSet, file.getItemAtOffset(offset)); 
		  offsetRec.loadFrom(this, depth+1); 
		  filePath = offsetRec.getFilePath(); 
	      } 
	  } 
      } 
      elem = (DicomElement)dataset.findElement("0004,1510"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  sopClassUid = ((UidElement)elem).getValue(); 
      } 
      elem = (DicomElement)dataset.findElement("0004,1511"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  sopInstanceUid = ((UidElement)elem).getValue(); 
      } 
      elem = (DicomElement)dataset.findElement("0004,1512"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  transferSyntaxUid = ((UidElement)elem).getValue(); 
      } 
      // The dataset charset is the fallback; a non-empty 0008,0005 element overrides it.
      characterSet = dataset.getCharset();
      elem = dataset.findElement("0008,0005");
      if (elem != null && elem.getValueLength() != 0) 
      {
	  characterSet = ((DicomElement)elem).getValue();
      }
      // readFields runs before the record is attached, so the toString-based equality that
      // addChild uses already sees the subclass fields.
      readFields(); 
      rec = null; 
      setParent(parent); 
      // rec is the record the tree kept: when addChild finds an equal child, this item's children
      // are loaded under that existing record and this instance is not added to the children.
      if (parent != null) 
      { 
	  rec = parent.addChild(this); 
      } 
      else 
      { 
	  rec = fileSet.addEntry(this); 
      } 
      elem = (DicomElement)dataset.findElement("0004,1420"); 
      if (elem != null && elem.getValueLength() != 0) 
      { 
	  childOffset = ((UnsignedLongElement)elem).getValues()[0]; 
      } 
      // Walks the sibling chain from childOffset: each item found is built by createRecord and
      // loaded one level deeper, and its 0004,1400 value becomes both the next offset to visit and
      // that record's stored offset. The walk stops on offset 0, an offset already visited, an
      // offset with no item, or an item already on rec's ancestor path.
      long offset = childOffset; 
      SequenceItem recItem = null; 
      Set<Long> visitedOffsets = new HashSet<>();
      // every lower-level record in the chain is loaded under the same parent
      while (offset != 0 && visitedOffsets.add(offset)) 
      { 
	  recItem = file.getItemAtOffset(offset); 
	  if (recItem != null && !isItemOnPath(rec, recItem)) 
	  { 
	      DicomRecord currRec = createRecord(file, fileSet, recItem); 
	      currRec.loadFrom(rec, depth+1); 
	      elem = (DicomElement)recItem.findElement("0004,1400"); 
	      if (elem != null && elem.getValueLength() != 0) 
	      { 
		  offset = ((UnsignedLongElement)elem).getValues()[0]; 
	      } 
	      else 
	      { 
		  offset = 0; 
	      } 
	      currRec.setOffset(offset); 
	  } 
	  else 
	  { 
	      offset = 0; 
	  } 
      } 
  }

  /**
   * Compares datasets by identity up the parent chain from rec, so an item that would become its
   * own descendant is refused.
   */
  private static boolean isItemOnPath(DicomRecord rec, SequenceItem item)
  {
    for (DicomRecord r = rec; r != null; r = r.parent)
    {
      if (r.dataset == item)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The base version writes nothing and reports a length of 0.
   */
  public long writeRecord(int syntax, long newOffset) 
  { 
    return 0L; 
  }

  /**
   * Called by loadFrom after the common fields are set and before the record is attached to the
   * tree.
   */
  public abstract void readFields();

  /**
   * Equality and ordering both compare toString output, so two records that print alike count as
   * the same child in addChild; obj must be non-null.
   */
  @Override
  public boolean equals(Object obj) 
  {
    return toString().equals(obj.toString());
  }

  @Override
  public int compareTo(Object obj) 
  {
    return toString().compareTo(obj.toString());
  }

  public static DicomRecord fromXml(Node node, DicomTree fileSet)
  {
    // The first class-UID predicate that accepts classUid picks the subclass, and an unmatched UID
    // gives an ImageRecord. The record is built with an empty first argument and no dataset, then
    // filled by readXml.
    String classUid = XmlUtils.getChildText(node, "SOPClassUID", "");
    DicomRecord rec = null;
    if (DicomObject.isMultiFrameSopClass(classUid))
    {
      rec = new PresentationState("", fileSet);
    }
    else if (DicomObject.isEncapsulatedSop(classUid))
    {
      rec = new EncapsulatedDocRecord("", fileSet);
    }
    else if (DicomObject.isSecondaryCaptureSop(classUid))
    {
      rec = new SrDocument("", fileSet);
    }
    else if (DicomObject.isSrSop(classUid))
    {
      rec = new RtDose("", fileSet);
    }
    else if (DicomObject.isKeySop(classUid))
    {
      rec = new RtStructureSet("", fileSet);
    }
    else if (DicomObject.isPresentationSop(classUid))
    {
      rec = new RtPlan("", fileSet);
    }
    else if (DicomObject.isMammoSop(classUid))
    {
      rec = new RtTreatmentRecord("", fileSet);
    }
    else if (DicomObject.isSegmentationSop(classUid))
    {
      rec = new KeyObjectDocument("", fileSet);
    }
    else
    {
      rec = new ImageRecord("", fileSet);
    }
    rec.readXml(node);
    return rec;
  }

  public void readXml(Node node)
  {
    // Missing children read as empty strings and false; each setter fires onChanged only for a
    // value that differs from the current one.
    String sopInstanceUid = XmlUtils.getChildText(node, "SOPInstanceUID", "");
    String sopClassUid = XmlUtils.getChildText(node, "SOPClassUID", "");
    String transferSyntaxUid = XmlUtils.getChildText(node, "TxSyntaxUID", "");
    String filePath = XmlUtils.getChildText(node, "URL", "");
    boolean ancillary = XmlUtils.getChildBoolean(node, "AncillaryToKeyImages", false);
    this.setSopInstanceUid(sopInstanceUid);
    this.setSopClassUid(sopClassUid);
    this.setTransferSyntaxUid(transferSyntaxUid);
    this.setFilePath(filePath);
    this.setAncillary(ancillary);
  }

  public void writeXml(Document domDoc, Element root)
  {
    // Writes the SOP UIDs, transfer syntax and path as text children of root.
    XmlUtils.appendTextElement(domDoc, root, "SOPInstanceUID", sopInstanceUid);
    XmlUtils.appendTextElement(domDoc, root, "SOPClassUID", sopClassUid);
    XmlUtils.appendTextElement(domDoc, root, "TxSyntaxUID", transferSyntaxUid);
    XmlUtils.appendTextElement(domDoc, root, "URL", filePath);
  }
}
