/*
 * Works as a Swing chooser filter and as a java.io.FileFilter. A file passes if it is a directory
 * while directories are accepted, if its trimmed lowercase name was registered with addFileName,
 * or if its lowercase extension was registered with addExtension. Names and extensions are
 * Hashtable keys whose values only mark presence. getDescription builds a label from the
 * description, names and extensions and caches it; every add method and setDescription clear that
 * cache, so it is rebuilt on next use.
 */
package app.viewer;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExportFileFilter extends FileFilter implements java.io.FileFilter {

	/**
	 * Keys are lowercase extensions without the dot; the stored value is never read.
	 */
	private Hashtable	extensions	=	null;
	
	/**
	 * Stays null until the first addFileName call; accept skips the name check while it is null.
	 */
	private Hashtable	fileNames	=	null;

	private String description = null;

	/**
	 * Holds the result of getDescription; it is reset to null whenever names, extensions or the
	 * description change.
	 */
	private String cachedDescription = null;

	/**
	 * Stays true in this class, so getDescription always builds the long form with the list in
	 * parentheses.
	 */
	private boolean fullDescription = true;

	private boolean acceptDirectories = true;

	private static String typeUnknownText = "Type Unknown";

	private static String hiddenFileText = "Hidden File";

	public ExportFileFilter() {
		this.extensions = new Hashtable();
	}

	@Override
	public boolean accept(File f) {
		if( f != null ) {
			// Directories pass before any name or extension test, so a chooser can still navigate
			// into folders.
			if( f.isDirectory() && this.acceptDirectories ) {				
				return true;
			}				
			if (this.fileNames != null) {
				String fileName = f.getName();
				// Lookup trims and lowercases the name, so "README.TXT " matches a key
				// "readme.txt".
				if(this.fileNames.get(fileName.trim().toLowerCase()) != null) {
					return true;
				}
			}			
			if (this.extensions != null && this.getExtension(f) != null &&
					this.extensions.get(getExtension(f)) != null) {
				return true;
			}
		}
		return false;
	}

	public String getExtension(File f) {
		if(f != null) {
			String filename = f.getName();
			// Examples: "scan.PDF" gives i=4 and "pdf"; ".bashrc" has i=0 and gives null; "file."
			// ends in the dot and gives null; "a.tar.gz" gives "gz".
			int i = filename.lastIndexOf('.');
			if(i > 0 && i < filename.length() - 1) {
				return filename.substring(i+1).toLowerCase();
			}
		}
		return null;
	}
	
    public void addExtension(String extension) {
        if (this.extensions == null) {
        	this.extensions = new Hashtable(5);
        }
        // The filter itself is stored as the value because Hashtable rejects null values and only
        // key presence matters.
        this.extensions.put(extension.toLowerCase(), this);
        this.cachedDescription = null;
    }
    
    public void addFileName(String fileName) {
        if (this.fileNames == null) {
        	this.fileNames = new Hashtable(5);
        }
        this.fileNames.put(fileName.toLowerCase(), this);
        this.cachedDescription = null;
    }
    
    @Override
    public String getDescription() {		
        if(this.cachedDescription == null) {            
            // The short form, the bare description, is used only when a description exists and
            // fullDescription is false.
            if(this.description != null && !this.isFullDescription())	{
                this.cachedDescription = this.description;
            } else {
                // Example: description "Images" with extensions png and jpg gives "Images (.png,
                // .jpg)"; with no description it gives "(.png, .jpg)". Order follows Hashtable
                // enumeration, not insertion order.
                this.cachedDescription = this.description==null ? "(" : this.description + " (";
                Enumeration extensionsNames = this.extensions.keys();			
                Enumeration fileNamesNames = null;
                if(this.fileNames != null) {
                	fileNamesNames = this.fileNames.keys();
                	if( fileNamesNames != null ) {
		                this.cachedDescription += (String) fileNamesNames.nextElement();
		                while(fileNamesNames.hasMoreElements()) {
		                    this.cachedDescription += ", " + (String) fileNamesNames.nextElement();
		                }
		                // Adds the separator between the name list and the extension list only
		                // when extensions follow.
		                if(extensionsNames != null && extensionsNames.hasMoreElements()) {
		                	this.cachedDescription += ", ";
		                }
                	}
                }
                if(extensionsNames != null && extensionsNames.hasMoreElements()) {
	                this.cachedDescription += "." + (String) extensionsNames.nextElement();
	                while(extensionsNames.hasMoreElements()) {
	                    this.cachedDescription += ", ." + (String) extensionsNames.nextElement();
	                }
                }
                this.cachedDescription += ")";
            }
        }
        return this.cachedDescription;
    }

	public void setDescription(String description) {
		this.description = description;
		this.cachedDescription = null;
	}

	public boolean isFullDescription() {
		return this.fullDescription;
	}
}
