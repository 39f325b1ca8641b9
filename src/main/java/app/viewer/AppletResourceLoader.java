/*
 * Loads a resource addressed relative to an applet's document base into the inherited properties,
 * and expands string-table tokens in text. The constructor reads the resource either directly or,
 * when its path ends in .zip, from inside the archive. resolveStringTable is static and looks keys
 * up through Messages.getPrimaryLogger().
 */
package app.viewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JApplet;

public class AppletResourceLoader extends MessageBundle {
  public AppletResourceLoader(JApplet applet, String s) throws Exception {    
    URL codeBase= applet.getDocumentBase();
    // A relative s is resolved against the document base, so a name like "texts/en.zip" is looked
    // up beside the hosting page, while an absolute URL in s replaces the base entirely.
    URL url=new URL(codeBase, s);
    
    // Only the lowercased last path segment is tested, so DATA.ZIP also counts as an archive.
    if (new File(url.getFile()).getName().toLowerCase().endsWith(".zip")) {
      InputStream i = new BufferedInputStream(url.openStream());
      ZipInputStream zis = new ZipInputStreamWrapper(i);
      ZipEntry ze = zis.getNextEntry();

      // An archive with no entries yields null and nothing is loaded; a directory as first entry
      // also leaves the properties untouched.
      if (ze != null) {
        // only the first entry of the archive is loaded
        if (!ze.isDirectory())
          this.properties.load(zis);
        zis.closeEntry();
        zis.close();
        i.close();
      }
    } else {
      // not a zip! just proceed
      InputStream i = new BufferedInputStream(url.openStream());
      this.properties.load(i);
      i.close();
    }
  }
  
  /**
   * Replaces each STRTBLENTRY_[key], then STRTBLENTRYNOCOLON_[key], then STRTBLENTRYWCOLON_[key]
   * with its looked-up text, each pass reading the previous pass's output, so a value containing a
   * later token gets expanded too; a null result becomes an empty string.
   */
  public static String resolveStringTable(String metadata, boolean escapeHTML) {

        // The key is the text up to the first closing bracket; this pattern cannot match the
        // NOCOLON or WCOLON tokens because those continue with a letter, not an underscore.
        Pattern pattern = Pattern.compile("STRTBLENTRY_\\[([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(metadata);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String val= "";
            
            if (key != null) {
                val = Messages.getPrimaryLogger().getString(key);
                if (escapeHTML)
                    val = HtmlEscaper.escape(val);
                    
                if(val == null)
                    val = "";
            }
            // quoteReplacement keeps a $ or backslash in a value from being read as a group
            // reference; text between matches is copied unchanged.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        matcher.appendTail(sb);
        String metadata2 = sb.toString();

        Pattern pattern2 = Pattern.compile("STRTBLENTRYNOCOLON_\\[([^\\]]*)\\]");
        Matcher matcher2 = pattern2.matcher(metadata2);
        StringBuffer sb2 = new StringBuffer();
        while (matcher2.find()) {
            String key2 = matcher2.group(1);
            String val2= "";
            
            if (key2 != null) {
                val2 = Messages.getPrimaryLogger().getStringNoColon(key2);
                if (escapeHTML)
                  val2 = HtmlEscaper.escape(val2);
                    
                if(val2 == null)
                    val2 = "";
            }
            matcher2.appendReplacement(sb2, Matcher.quoteReplacement(val2));
        }
        matcher2.appendTail(sb2);
        metadata2 = sb2.toString();

        Pattern pattern3 = Pattern.compile("STRTBLENTRYWCOLON_\\[(.*)\\]");
        Matcher matcher3 = pattern3.matcher(metadata2);
        StringBuffer sb3 = new StringBuffer();
        while (matcher3.find()) {
            String key3 = matcher3.group(1);
            String val3= "";
            
            if (key3 != null) {
                val3 = Messages.getPrimaryLogger().getStringWithColon(key3);
                if (escapeHTML)
                  val3 = HtmlEscaper.escape(val3);
                    
                if(val3 == null)
                    val3 = "";
            }
            matcher3.appendReplacement(sb3, Matcher.quoteReplacement(val3));
        }
        matcher3.appendTail(sb3);
        metadata2 = sb3.toString();            

        return metadata2;
    }
}
