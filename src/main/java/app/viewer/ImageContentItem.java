/*
 * Models a report content item that points to one image by SOP class and instance UIDs, frame
 * numbers and, when known, study and series UIDs. load reads these values from the first item of
 * the Referenced SOP Sequence, and store writes them back the same way. The study and series UIDs
 * travel in private tags that are written and read only under a matching private creator value.
 * isReferencedBy matches a displayed image directly or through its source images, then checks the
 * frame, and fromContext builds a CONTAINS/IMAGE item for an image that is open.
 */
package app.viewer;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi alla referenza a immagini
 *
 */
public class ImageContentItem extends ContentItem {

	protected String refSOPClassUID=""; //Richiesto
	protected String refSOPInstUID=""; //Richiesto
	protected String refSeriesInstUID=""; //Richiesto
	protected String refStudyInstUID=""; //Richiesto
	/**
	 * An empty string makes isFrameReferenced accept every frame.
	 */
	protected String refFrameNumbers="1"; //Numero o sequenza (separati da \) che identificano il o i frame dell'immagine riferiti nel status report 

	/**
	 * Only the five reference fields take part in the comparison; inherited ContentItem state does
	 * not.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ImageContentItem)) return false;
		ImageContentItem ft=(ImageContentItem)o;
		return (refSOPClassUID.equals(ft.refSOPClassUID) &&
				refSOPInstUID.equals(ft.refSOPInstUID) &&
				refSeriesInstUID.equals(ft.refSeriesInstUID) &&
				refStudyInstUID.equals(ft.refStudyInstUID) &&
				refFrameNumbers.equals(ft.refFrameNumbers));
	}

	/**
	 * Builds a fresh instance and fills its five reference fields through copyFrom instead of
	 * using Object.clone.
	 */
	protected Object clone() throws CloneNotSupportedException {
		ImageContentItem ft=new ImageContentItem();
		ft.copyFrom(this);
		return ft;
	}

	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("ContentItemImage ");
		sb.append("[refSOPClassUID="); sb.append(refSOPClassUID);
		sb.append(", refSOPInstUID="); sb.append(refSOPInstUID);
		sb.append(", refSeriesInstUID="); sb.append(refSeriesInstUID);
		sb.append(", refStudyInstUID="); sb.append(refStudyInstUID);
		sb.append(", refFrameNumbers="); sb.append(refFrameNumbers);
		sb.append("]");
		return sb.toString();
	}

	public void copyFrom(ImageContentItem ft) {
		this.refSOPClassUID=ft.refSOPClassUID;
		this.refSOPInstUID=ft.refSOPInstUID;
		this.refSeriesInstUID=ft.refSeriesInstUID;
		this.refStudyInstUID=ft.refStudyInstUID;
		this.refFrameNumbers=ft.refFrameNumbers;
	}

	public void load(DicomObject dcm,SequenceItem item) {
		super.load(dcm,item);
		//Referenced SOP Sequence
		SequenceElement el=(SequenceElement)(item.findElement("0008,1199"));
		// Only the first item of the sequence is read and any further items are ignored. The
		// parameter item is reassigned so that the lookups below search that nested item.
		if (el!=null) {
			Vector v=el.getItems();
			if (v.size()>0) {
				item=(SequenceItem)(v.elementAt(0));
				//Copia gli elementi dell'immagine referenziata
				DicomElement el2=item.findElement("0008,1150");
				if (el2!=null) refSOPClassUID=el2.getValue();
				el2=item.findElement("0008,1155");
				if (el2!=null) refSOPInstUID=el2.getValue();
				el2=item.findElement("0008,1160");
				if (el2!=null) refFrameNumbers=el2.getValue();
				// The private study and series tags are read only when the private creator element
				// holds the same string that store writes, so private data from another creator is
				// not picked up.
				el2=item.findElement("0009,00FE");
				if (el2!=null && el2.getValue().equals("DrariVo srl")) {
					el2=item.findElement("0009,FE01");
					if (el2!=null) refStudyInstUID=el2.getValue();
					el2=item.findElement("0009,FE02");
					if (el2!=null) refSeriesInstUID=el2.getValue();
				}

			}
		}
	}

	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset) {
		super.store(parent,syntax,dcm,cset);
		//Referenced SOP Sequence
		SequenceElement el=new SequenceElement();
		el.setTag("0008,1199");
		el.setByteOrder(syntax);
		parent.addElement(el);
		SequenceItem item=new SequenceItem((parent.getParent()));
		item.setSyntax(syntax);
		el.addItem(item);
		DicomElement el2;
		el2=new UidElement();
		el2.setTag("0008,1150");
		el2.setByteOrder(syntax);
		((DicomElement)el2).setValueString(refSOPClassUID);
		item.addElement(el2);
		el2=new UidElement();
		el2.setTag("0008,1155");
		el2.setByteOrder(syntax);
		((DicomElement)el2).setValueString(refSOPInstUID);
		item.addElement(el2);
		el2=new IntegerStringValue();
		el2.setTag("0008,1160");
		el2.setByteOrder(syntax);
		((DicomElement)el2).setValueString(refFrameNumbers);
		item.addElement(el2);
		// Both UIDs must be present. If only one is set, neither is written, and loading the
		// result leaves both empty.
		if (refStudyInstUID!=null && !refStudyInstUID.isEmpty() &&
			refSeriesInstUID!=null && !refSeriesInstUID.isEmpty())
		{
			el2=new LongStringValue();
			el2.setTag("0009,00FE");
			el2.setByteOrder(syntax);
			((DicomElement)el2).setValueString("DrariVo srl");
			item.addElement(el2);
			el2=new UidElement();
			el2.setTag("0009,FE01");
			el2.setByteOrder(syntax);
			((DicomElement)el2).setValueString(refStudyInstUID);
			item.addElement(el2);
			el2=new UidElement();
			el2.setTag("0009,FE02");
			el2.setByteOrder(syntax);
			((DicomElement)el2).setValueString(refSeriesInstUID);
			item.addElement(el2);
		}
	}

	public String getRefSOPClassUID() { return this.refSOPClassUID; }

	public String getRefSOPInstUID() { return this.refSOPInstUID; }

	public String getRefStudyInstUID() { return this.refStudyInstUID; }

	public String getRefSeriesInstUID() { return this.refSeriesInstUID; }

	public String getRefFrameNumbers() { return this.refFrameNumbers; }

	/**
	 * Tokens are compared as exact strings. With "1\3\5", n=3 matches the token "3" and returns
	 * true, while n=2 returns false; a token "03" would not match 3.
	 */
	public boolean isFrameReferenced(int n) {
		if (refFrameNumbers.length()==0) return true;
		StringTokenizer st=new StringTokenizer(refFrameNumbers,"\\");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(""+n)) return true;
		}
		return false;
	}

	public boolean isReferencedBy(DicomImage di) {
		String sopInstUID=this.getRefSOPInstUID().toString();
		// A direct match on the image's own SOP Instance UID.
		boolean found=sopInstUID.equals(di.getDataset().getSopInstanceUidCached());
		if (!found) {
			// Otherwise the image's Source Image Sequence is scanned for an entry with this SOP
			// Instance UID and Spatial Locations Preserved set to YES, so an image derived from
			// the referenced one also matches.
			SequenceElement sequencePurposeRef=(SequenceElement)(di.getDataset().getElement("0008,2112"));
			if (sequencePurposeRef!=null) {
				for (int i=0; i<sequencePurposeRef.getItemCount(); i++) {
					SequenceItem item=sequencePurposeRef.getItem(i);
					DicomElement item1,item2;
					item1=item.findElement("0008,1155");
					item2=item.findElement("0028,135A");
					if (item1!=null && item1.getValue().equals(sopInstUID) && item2!=null && item2.getValue().equalsIgnoreCase("YES")) {
						found=true;
						break;
					}
				}
			}
		}
		// getIndex is zero-based and frame numbers start at 1, so index 0 checks frame "1".
		return found && this.isFrameReferenced(di.getIndex()+1);
	}

	public void setRefSOPClassUID(String v) { this.refSOPClassUID=v; }

	public void setRefSOPInstUID(String v) { this.refSOPInstUID=v; }

	public void setRefStudyInstUID(String v) { this.refStudyInstUID=v; }

	public void setRefSeriesInstUID(String v) { this.refSeriesInstUID=v; }

	public void setRefFrameNumbers(String v) { this.refFrameNumbers=v; }

	/**
	 * The frame number is the zero-based image index plus one, so index 4 gives "5".
	 */
	public static ImageContentItem fromContext(DicomImage di) {
		ImageContentItem ci=new ImageContentItem();
		//Completamento campi
		ci.valueType="IMAGE";
		ci.relationshipType="CONTAINS";
		//Set reference to the opened image
		ci.setRefSOPClassUID(di.getDataset().getSopClassUidCached());
		ci.setRefSOPInstUID(di.getDataset().getSopInstanceUidCached());
		ci.setRefFrameNumbers(""+(di.getIndex()+1));
		ci.setRefSeriesInstUID(di.getDataset().getSeriesUidCached());
		ci.setRefStudyInstUID(di.getDataset().getStudyUidCached());
		return ci;
	}

	/**
	 * Hands this item to the visitor's visitImage; a null visitor leaves sb unchanged.
	 */
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitImage(this,sb,tabs,context);
	}

}
