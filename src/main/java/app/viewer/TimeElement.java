/*
 * Holds a time (TM) value. setValueString stores the encoded text, then checks each
 * backslash-separated part as HH, HHMM, HHMMSS or HHMMSS followed by a dot and fraction, returning
 * false at the first bad part. getDisplayValue turns the stored text into HH:MM:SS through
 * formatTime, and writeTo emits tag, optional "TM" VR, length and value bytes.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.StringTokenizer;

public class TimeElement extends DicomElement {
	
	public TimeElement() {
		super();
		this.vr="TM";
	}
	
	
	@Override
	public void normalizeValue()		{ this.replaceDigits('1'); }

	@Override
	public boolean setValueString(String value) {
		// Bytes are stored before validation, so an invalid value is kept even when false is
		// returned.
		this.valueBytes = this.encodeString(value, (byte)0x20);
		this.valueLength = valueBytes.length;
		
		int i=0;
		String[] tokens = value.split("\\\\");
		int tc = tokens.length;
		while (i<tc) {
			String svalue = tokens[i];
			i++;
			// Empty parts, as from a doubled backslash, are accepted.
			if (svalue.length()>0) {
				String hh, mm, ss, ff;
				hh=mm=ss=ff="";

				// Validate
				if (svalue.length()<=6 && (svalue.length()%2) == 1) return false;
				
				// HHMMSS
				if (svalue.length()>=2) {
					hh = svalue.substring(0, 2);
					// Check if valuable hh
					if (hh.length()!=2) return false;
					try {
						int h = Integer.parseInt(hh);
						if (h<0 || h>23) return false;
					} catch (Exception e) { return false; }
				}
				
				if (svalue.length()>=4) {
					mm = svalue.substring(2, 4);
					// Check if valuable mm
					if (mm.length()!=2) return false;
					try {
						int h = Integer.parseInt(mm);
						if (h<0 || h>59) return false;
					} catch (Exception e) { return false; }
				}
								
				if (svalue.length()>=6) {
					ss = svalue.substring(4, 6);
					// Check if valuable ss
					if (ss.length()!=2) return false;
					try {
						int h = Integer.parseInt(ss);
						if (h<0 || h>59) return false;
					} catch (Exception e) { return false; }
				}

				// Past 6 characters the seventh must be '.', so "123456.5" passes but "1234567"
				// fails.
				if (svalue.length()>6) {
					// . must be the seventh character
					if(svalue.charAt(6)!='.') return false;
				}

				// The fraction must parse as a non-negative int, so one too large for an int
				// fails.
				if (svalue.length()>=8) {
					ff = svalue.substring(7);
					// Check if valuable
					try {
						int f = Integer.parseInt(ff);
						if (f<0) return false;
					} catch (Exception e) { return false; }
				}
			}
		}
		
		return true;
	}

	@Override
	public String getValue() {
		if (this.valueBytes==null) return "";
		// Decodes with the platform default charset rather than decodeString, and trims padding
		// spaces.
		return (new String(this.valueBytes)).trim();
	}
	
	@Override
	public String getDisplayValue() {
		String rawDate = this.getValue();
		rawDate = rawDate.trim();
		// HH:MM:SS
		return TimeElement.formatTime(rawDate); 
	}
	
	/**
	 * Colon-separated input keeps hour and minute and cuts seconds to two characters: "10:20:30.5"
	 * becomes "10:20:30" and "10:20" becomes "10:20:00". Plain digits are split by length: "10"
	 * gives "10:00:00", "1020" gives "10:20:00", "102030.5" gives "10:20:30"; other lengths such
	 * as 3 or 5 come back unchanged.
	 */
	public static		String formatTime(String rawTime)
	{	
		String formattedTime=rawTime;
		if (formattedTime.equalsIgnoreCase("")==true) return "";
		String HOUR = "";
		String MINUTE = "";
		String SECOND= "";
		StringTokenizer tokenizer = new StringTokenizer(formattedTime, ":");
		if (tokenizer.countTokens()==3) {
			HOUR = tokenizer.nextToken();
			MINUTE = tokenizer.nextToken();
			SECOND = tokenizer.nextToken();
			SECOND =SECOND.substring(0,2);
			return HOUR+":"+MINUTE+":"+SECOND;
		}
		else if (tokenizer.countTokens()==2) {
			HOUR = tokenizer.nextToken();
			MINUTE = tokenizer.nextToken();
			SECOND = "00";
			return HOUR+":"+MINUTE+":"+SECOND;
		}
		else
		{
			if (formattedTime.length()==2)
			{
				HOUR = formattedTime;
				MINUTE="00";
				SECOND="00";
			}
			else if (formattedTime.length()==4)
			{
				HOUR = formattedTime.substring(0, 2);
				MINUTE=formattedTime.substring(2,4);
				SECOND="00";
			}
			else if (formattedTime.length()>=6)
			{
				HOUR = formattedTime.substring(0, 2);
				MINUTE=formattedTime.substring(2,4);
				SECOND=formattedTime.substring(4,6);
			}		
			else return formattedTime;
			return HOUR+":"+MINUTE+":"+SECOND;
		}
	}
	
	@Override
	public long writeTo(OutputStream os) throws ReadException {
		long totalLength=0;
		
		try {

			totalLength+=this.writeTag(os);
			
			// Explicit VR writes "TM" and a 2-byte length; implicit VR writes only a 4-byte
			// length.
			if (TransferSyntax.isExplicitVr(this.byteOrder)) {
				// Write VR
				os.write('T');
				os.write('M');
				totalLength+=2;
				// Write VL
				if (TransferSyntax.isNotDeflated(this.byteOrder)) {
					os.write(((int)this.valueLength & 0x000000FF));
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
				}
				else {
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x000000FF));
				}
				totalLength+=2;
			}
			else {
				// Write VL
				if (TransferSyntax.isNotDeflated(this.byteOrder)) {
					os.write(((int)this.valueLength & 0x000000FF));
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x00FF0000)>>16); 
					os.write(((int)this.valueLength & 0xFF000000)>>24); 
				}
				else {
					os.write(((int)this.valueLength & 0xFF000000)>>24); 
					os.write(((int)this.valueLength & 0x00FF0000)>>16); 
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x000000FF)); 
				}						
				totalLength+=4;		
			}
			
			if (this.valueBytes!=null) {
				os.write(this.valueBytes, 0, (int)this.valueLength);
				totalLength+=this.valueLength;
			}
			
		} catch (Exception e) { throw new ReadException(e.getMessage()); }

	
		return totalLength;
	}
	
}
