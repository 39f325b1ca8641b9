/*
 * Holds one item of a DICOM sequence: a list of DicomElement children plus the item's length,
 * offset, transfer syntax and charset. read parses an item header from a CaptureInputStream. The
 * header is either FFFE,E000 with a 4-byte length, or FFFE,E0DD as a delimiter. read then decodes
 * children through VrFactory until the declared length is used up or an item delimiter FFFE,E00D
 * appears. write emits the header and the children, plus a closing delimiter when the length is
 * undefined; getTotalLength and updateLength size the item the same way. setSyntax and setCharset
 * need to be called before read or write, because children take their byte order and charset from
 * this item.
 */
package app.viewer;

import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class SequenceItem {
	/**
	 * addElement keeps this list sorted by tag, while read appends children in stream order.
	 */
	private Vector elements = new Vector(); // DicomElement'ler
	
	/**
	 * Bytes consumed by the last read, counted from the first byte of the item tag.
	 */
	private long position = 0;   
	/**
	 * Item value length; 0xFFFFFFFF means undefined length, which both constructors set and which
	 * write and getTotalLength treat as needing a closing delimiter.
	 */
	private long length = 0; 
	private long offset = 0;
	
	/**
	 * True when read found a sequence delimiter (FFFE,E0DD) instead of an item; such an item has
	 * length 0 and no children.
	 */
	private boolean delimited = false;
	/**
	 * Transfer syntax code given to the TransferSyntax helpers; it selects byte order and explicit
	 * or implicit VR, and is pushed onto every child as its byte order.
	 */
	private int syntax = 0xFFFF;
	private DicomObject parent = null;
	private SequenceElement pixelData = null;
	private String charset = "ISO_IR 100";
	/**
	 * Nesting level; children created by read get index depth+1.
	 */
	private int depth = 1; 
        
	public SequenceItem() {
		super();
		// Starting with undefined length means a new item is sized by summing its children and is
		// written with a trailing delimiter.
		this.length=0xFFFFFFFFl;
	}
	
	public SequenceItem(DicomObject parent) {
		super();
		this.parent=parent;
		this.length=0xFFFFFFFFl;
	}

	/**
	 * Recomputes sizes bottom-up: nested sequences update their own length first, then each
	 * child's total length is added. The sum is stored only for explicit-length items;
	 * undefined-length items keep 0xFFFFFFFF.
	 */
	public void updateLength() {
		long length=0;
		for (int i=0; i<this.elements.size(); i++) {
			DicomElement de = (DicomElement)this.elements.elementAt(i);
			if (de instanceof SequenceElement) ((SequenceElement)de).updateLength();
			length += de.getTotalLength();
		}
		if (this.length != 0xFFFFFFFFl) this.length = length;
       
	}
	
	public void setDepth(int depth) {
		this.depth=depth;
	}
	
	/**
	 * Setting the offset also registers this item in the parent's offset map, so the parent must
	 * be attached first or no registration happens.
	 */
	public void setOffset(long offset)	{
		this.offset=offset;
		
		// Dış katmana kaydediyoruz
		if ( this.parent!=null ) this.parent.putItemAtOffset(this.offset, this);
	}

	public void setPixelData(SequenceElement spde)	{ 
		this.pixelData = spde; 
	}
	
	public void setSyntax(int syntax) 		{ 
		this.syntax=syntax; 
	} 
	public void setCharset(String cs)         { this.charset=cs; }
	public boolean isDelimited()            { return this.delimited; }
	public long getOffset()                 { return this.offset; }
	public DicomObject getParent()          { return this.parent; }
	public long getPosition()               { return this.position; }

	/**
	 * Size of the item as written: 4 bytes of tag plus 4 of length. An undefined length then adds
	 * every child's total plus 8 for the delimiter, and a known length adds that length. A
	 * delimiter item stays at 8. Example: undefined length with children of 10 and 14 bytes gives
	 * 4+4+24+8 = 40.
	 */
	public long getTotalLength() { 
		long fixedLength=4; //Tag
		long totalLength=0;
		
		if (!this.delimited) {
			if(this.length==0xFFFFFFFFl) {
				//Tag uzunluğu
				fixedLength+=4;				
				//Stream uzunluğu
				for (int i=0; i<this.elements.size(); i++) {
					
						DicomElement de = (DicomElement)this.elements.elementAt(i);
						// Byte order is set before sizing because a child's header size can depend
						// on explicit or implicit VR.
						de.setByteOrder(this.syntax);
					
					fixedLength+=de.getTotalLength();
				}
				fixedLength+=8;
				totalLength = fixedLength;
			}
			else {
				totalLength = fixedLength+4+this.length;
			}
		}
		else totalLength=fixedLength+4;
		
		return totalLength;
	}

	public String getCharset()              { return this.charset; }

	/**
	 * Inserts before the first child whose tag sorts after the new one (case-insensitive), keeping
	 * ascending tag order. A tag equal to an existing one goes after it, and an empty list or a
	 * largest tag appends at the end.
	 */
	public void addElement(DicomElement de) { 
		boolean asInserted=false;
		
		// Etiketler arasında uygun yeri bul
		for (int i=0; i<this.elements.size(); i++) {
			DicomElement mde = (DicomElement)this.elements.elementAt(i);
			if (de.getTag().compareToIgnoreCase(mde.getTag())<0) {
				// Bulunan yere ekle
				this.elements.insertElementAt(de, i); 
				asInserted=true;
				break;
			} 
		}
		
		if (asInserted==false) this.elements.addElement(de); 
	}
	

	/**
	 * Linear search with an exact, case-sensitive tag match, unlike the ordering in addElement;
	 * returns the first match or null.
	 */
	public DicomElement findElement(String key)  {
		Enumeration e = this.elements.elements();
		while(e.hasMoreElements()) {
			DicomElement mde = (DicomElement)e.nextElement();
			if (mde.getTag().equals(key)==true) return mde;
		}
		return null;
	}

	public Vector getElements() { return this.elements; }



	/**
	 * Writes the header, then each child, and returns the byte count written; any error from the
	 * stream or a child is rethrown as ReadException.
	 */
	public long write(OutputStream os) throws ReadException {
		long totalLength=0;
		long _hl=0;
		try {
			// Write tag
			if (TransferSyntax.isNotDeflated(this.syntax)) { os.write(0xFE); os.write(0xFF); }
			else { os.write(0xFF); os.write(0xFE); }
			totalLength+=2;
									
			// Write VR and VL
			if (TransferSyntax.isNotDeflated(this.syntax)) { 
				if (this.delimited) os.write(0xDD);
				else os.write(0x00);
				os.write(0xE0); 
			}
			else { 
				os.write(0xE0);
				if (this.delimited) os.write(0xDD);
				else os.write(0x00);
			}
			totalLength+=2;
			
			// The length always takes 4 bytes, so an undefined length goes out as FF FF FF FF.
			if (TransferSyntax.isNotDeflated(this.syntax)) { 
				os.write(((int)this.length & 0x000000FF)); 			
				os.write(((int)this.length & 0x0000FF00)>>8); 		
				os.write(((int)this.length & 0x00FF0000)>>16); 		
				os.write(((int)this.length & 0xFF000000)>>24); 		
			}
			else { 
				os.write(((int)this.length & 0xFF000000)>>24); 
				os.write(((int)this.length & 0x00FF0000)>>16); 
				os.write(((int)this.length & 0x0000FF00)>>8); 
				os.write(((int)this.length & 0x000000FF)); 
			}
			totalLength+=4;
											
			boolean delimFound=false;
			
			// Write elements
			for (int i=0; i<this.elements.size(); i++) {
				
					DicomElement de = (DicomElement)this.elements.elementAt(i);
					// Children take the item's syntax before writing so their headers use the same
					// layout.
					de.setByteOrder(this.syntax);
				
				totalLength+=de.writeTo(os);
				
				if (de.getTag().equalsIgnoreCase(""))
				{
					delimFound=true;
				}
			}
			
			// Undefined-length items are closed with item delimitation tag FFFE,E00D and a zero
			// length, adding 8 bytes to the count.
			if (this.length==0xFFFFFFFFl && delimFound==false)
			{
				// Delimet Yaz
				if (TransferSyntax.isNotDeflated(this.syntax)) { os.write(0xFE); os.write(0xFF); }
				else { os.write(0xFF); os.write(0xFE); }
				totalLength+=2;
				if (TransferSyntax.isNotDeflated(this.syntax)) { os.write(0x0D); os.write(0xE0); }
				else { os.write(0xE0); os.write(0x0D); }
				totalLength+=2;
				os.write(0x00);
				os.write(0x00);
				os.write(0x00);
				os.write(0x00);
				totalLength+=4;
				
			}
			
		} catch (Exception e) { throw new ReadException(e.getMessage()); }
		
		return totalLength;
	}


	/**
	 * Parses one item starting at a tag; afterwards position holds the bytes consumed. Any
	 * failure, including an unexpected tag, is wrapped in LoadException prefixed with the
	 * exception class name.
	 */
	public void read(CaptureInputStream cu) throws LoadException {
		byte b[] = new byte[6];
		int readnb = 0;
		long totalLength=0;
		
		long _vl = 0;
		long _hl = 0;
		long pos = 0;
		int nbf = 0;
		
		String vr = "";
		String svr = "";
		
		this.position=0;
		
		try {
			// Read tag
			readnb = cu.read(b, 0, 4);	
			int group = 0;
			// Tags are decoded per syntax. Example: bytes FE FF 00 E0 read little endian give
			// group 0xFFFE and element 0xE000.
			if (TransferSyntax.isNotDeflated(this.syntax)) {
				group |= b[1]<<8 & 0xFF00;	group |= b[0] & 0x00FF;
			}
			else {
				group |= b[0]<<8 & 0xFF00;	group |= b[1] & 0x00FF;
			}
			int element = 0;
			if (TransferSyntax.isNotDeflated(this.syntax)) {
				element |= b[3]<<8 & 0xFF00;	element |= b[2] & 0x00FF;
			}
			else {
				element |= b[2]<<8 & 0xFF00;	element |= b[3] & 0x00FF;
			}
			this.position+=4;
			
			String mytag = ""+FormatUtil.formatHex(group, 4)+","+FormatUtil.formatHex(element, 4)+"";
			
			// A sequence delimiter here ends the enclosing sequence; its 4-byte length is read and
			// ignored.
			if (mytag.equals("FFFE,E0DD")) {
				this.delimited=true;
				// Next VL must be 0
				readnb = cu.read(b, 0, 4);
				this.position+=4;
				
				this.length=0;
			}
			else if (!mytag.equals("FFFE,E000")) {
				throw new LoadException("The 'Item' Data Element was expected. Found: "+mytag);
			}
			else {
				
				this.length=0;
				
				// Item uzunluğunu oku
				readnb = cu.read(b, 0, 4);
				this.position+=4;
				
				if (TransferSyntax.isNotDeflated(this.syntax)) {
					this.length |= b[3]<<24 & 0xFF000000L;
					this.length |= b[2]<<16 & 0x00FF0000L;
					this.length |= b[1]<<8  & 0x0000FF00L;
					this.length |= b[0]      & 0x000000FFL; 
				}
				else {
					this.length |= b[0]<<24 & 0xFF000000L;
					this.length |= b[1]<<16 & 0x00FF0000L;
					this.length |= b[2]<<8  & 0x0000FF00L;
					this.length |= b[3]      & 0x000000FFL;	
				}
		
 				
				pos=0;
				// Absolute file offset of the item's content, used to give each child its offset;
				// pos counts bytes consumed inside the content.
				long itemOffset = this.offset + this.position;
				// Stops when the declared length is used up or fewer than 4 bytes remain for a
				// tag.
				while (pos<this.length && cu.read(b, 0, 4)==4) {
				
					long elementOffset = itemOffset + pos;
					
					group = 0;
					if (TransferSyntax.isNotDeflated(this.syntax)) {
						group |= b[1]<<8 & 0xFF00;	group |= b[0] & 0x00FF;
					}
					else {
						group |= b[0]<<8 & 0xFF00;	group |= b[1] & 0x00FF;
					}
					element = 0;
					if (TransferSyntax.isNotDeflated(this.syntax)) {
						element |= b[3]<<8 & 0xFF00;	element |= b[2] & 0x00FF;
					}
					else {
						element |= b[2]<<8 & 0xFF00;	element |= b[3] & 0x00FF;
					}
					pos+=4;
					mytag = ""+FormatUtil.formatHex(group, 4)+","+FormatUtil.formatHex(element, 4)+"";
					
					// An item delimitation tag ends an undefined-length item; its 4-byte zero
					// length is consumed before leaving.
					if ( mytag.equals("FFFE,E00D") ) {
						readnb = cu.read(b, 0, 4);
						pos+=4;
						break;
					}
			
					// VR oku					
					svr="";
					if (TransferSyntax.isExplicitVr(this.syntax)) {
						
						readnb = cu.read(b, 0, 2);
						pos+=2;
						vr = ""+(char)b[0]+(char)b[1]+"";

						// 16 bit mı 32 bit mi popüle edeceğini tayin et
						if (vr.equals("OB")==true || vr.equals("OD")==true || vr.equals("OF")==true || vr.equals("OL")==true || vr.equals("OW")==true || vr.equals("SQ")==true || vr.equals("UC")==true ||  vr.equals("UR")==true || vr.equals("UN")==true || vr.equals("UT")==true) {
							// 1 reserved + 1 reserved + 4 VL
							readnb = cu.read(b, 0, 6);
							pos+=6;
							
							if (TransferSyntax.isNotDeflated(this.syntax)) {
								_vl = b[5]<<24 & 0xFF000000L;
								_vl |= b[4]<<16 & 0x00FF0000L;
								_vl |= b[3]<<8  & 0x0000FF00L;
								_vl |= b[2]      & 0x000000FFL;
							}
							else {
								_vl = b[2]<<24 & 0xFF000000L;
								_vl |= b[3]<<16 & 0x00FF0000L;
								_vl |= b[4]<<8  & 0x0000FF00L;
								_vl |= b[5]      & 0x000000FFL;	
							}
						} 
						else {
							readnb = cu.read(b, 0, 2);
							pos+=2;
							
							if (TransferSyntax.isNotDeflated(this.syntax)) {
								_vl = b[1]<<8 & 0xFF00L; 
								_vl |= b[0] & 0x00FFL; 
							}
							else {
								_vl = b[0]<<8 & 0xFF00L; 
								_vl |= b[1] & 0x00FFL;
							}
							
						}
					}
					// VR kullanmıyorsak dictionary den alalım
					else {
						// Implicit VR: the VR is looked up in the dictionary by tag and the length
						// is always 4 bytes.
						vr = DicomDictionary.getVr(mytag);
						
						readnb = cu.read(b, 0, 4);
						pos+=4;
						_vl = 0;
						if (TransferSyntax.isNotDeflated(this.syntax)) {
							_vl |= b[3]<<24 & 0xFF000000L;
							_vl |= b[2]<<16 & 0x00FF0000L;
							_vl |= b[1]<<8  & 0x0000FF00L;
							_vl |= b[0]      & 0x000000FFL; 
						}
						else {
							_vl |= b[0]<<24 & 0xFF000000L;
							_vl |= b[1]<<16 & 0x00FF0000L;
							_vl |= b[2]<<8  & 0x0000FF00L;
							_vl |= b[3]      & 0x000000FFL;	
						}
							
					}
					
					DicomElement de = VrFactory.createForVr(vr);  
					// For streaming: OB or OW with undefined length (0xFFFFFFFFl) outside pixel data is read as a sequence
					if (ImplementationIdentity.getInstance().isStreamingEnabled()==true && mytag.equals("7FE0,0010") == false) {
						if ( (vr.equals("OB") || vr.equals("OW")) && _vl == 0xFFFFFFFFl) 
						{
							de = new SequenceElement();
						}
					}
					
					
					// Unknown VR: bytes are skipped up to the element VL, or
					// until end of stream.
					if (de==null) {
						// İçeriği oku ve atla
						nbf=0;
						totalLength=0;
						// Skips byte by byte until _vl bytes are passed or the stream ends, so an
						// undefined length runs to end of stream.
						while (true) {
							// Öngörülen uzunluğa ulaşıldı
							if (totalLength>=_vl) break;
							int c = cu.read();
							if (c==-1) break;
							totalLength++;
						}
						pos += totalLength;
					}
					else {	
						// All properties are set before readValue, which relies on the value
						// length and byte order.
						de.setIndex(this.depth+1);
						de.setParent(this.parent);
						de.setSpecificCharset(this.charset);
						de.setTag(mytag);
						de.setValueLength(_vl);
						de.setByteOrder(this.syntax);
						de.setOffset(elementOffset);
						de.readValue(cu);
		
						// pos advances by the bytes the child reports consumed, not by _vl.
						pos += de.getBytesRead();
						
						this.elements.addElement(de);				
					}
				}
				// position now covers the 8 header bytes plus the content consumed.
				this.position+=pos;
				
			}
					
		} catch (Exception e) { throw new LoadException(e.getClass().getName()+": "+e.getMessage()); }
		
	
	}
	
	/**
	 * Appends an indented "Item #k, offset: n" line, then each child's description at depth+1,
	 * separated by CRLF with no trailing newline.
	 */
	public void describe(StringBuilder sb, int k, int depth) {
		for (int i=0; i<depth; i++) {
			sb.append("  ");
		}
		sb.append("Item #");
		sb.append(k);
		sb.append(", offset: ");
		sb.append(this.getOffset());
		
		for (int i=0; i<this.elements.size(); i++)	{
			sb.append("\r\n");
			DicomElement de = (DicomElement)this.elements.get(i);
			de.appendDescription(sb, depth+1);
		}	
	}
}
