/*
 * Static helpers that write a DOM Document as two-space-indented XML and store small typed values
 * in it. The append and set methods encode int arrays as comma lists, colors as R/G/B child
 * elements or as an r,g,b,a attribute, fonts as child elements, and bytes through Base64Util. The
 * getChild and getAttribute readers reverse those formats. Readers find the first child by name
 * with findChild, take its first text node with getChildTextValue, and mostly return the caller's
 * default when the element or attribute is missing or unparsable. One DocumentBuilderFactory is
 * created lazily and shared by every builder.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils{
   /**
    * Set by the first createDocumentBuilder call and reused for every later builder.
    */
   private static DocumentBuilderFactory documentBuilderFactory = null;
   
   /**
    * Serialises through an identity Transformer into a StringWriter; the default output keeps the
    * XML declaration.
    */
   public static String toXmlString(Document doc) throws Exception {
      StringWriter writer = new StringWriter();
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // Two vendor indent-amount properties request a two-space indent; which one takes effect
      // depends on the TransformerFactory implementation in use.
      transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.setOutputProperty( "{http://xml.apache.org/xalan}indent-amount", "2");
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      String xmlText = writer.toString();
      return xmlText;
      }

   /**
    * Uses the same transformer settings as toXmlString but writes straight to the file, which
    * FileOutputStream creates or overwrites.
    */
   public static void writeXml(Document doc, File file) throws Exception {
      FileOutputStream stream = new FileOutputStream(file);
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.setOutputProperty( "{http://xml.apache.org/xalan}indent-amount", "2");
      transformer.transform(new DOMSource(doc), new StreamResult(stream));
      stream.close();
      }

   public static DocumentBuilder createDocumentBuilder(){
      if (documentBuilderFactory == null) {
         documentBuilderFactory = DocumentBuilderFactory.newInstance();
         // external entities and external DTDs are not resolved while parsing
         try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
         catch (ParserConfigurationException e) {
            e.printStackTrace();
            }
         }
      DocumentBuilder documentBuilder = null;
      try {
         documentBuilder = documentBuilderFactory.newDocumentBuilder();
         } 
      catch (ParserConfigurationException e) {
         e.printStackTrace();
         }
      // Null when no builder can be made, and newDocument passes this on as a null Document.
      return documentBuilder;
      }
       
   
   public static Document newDocument(){
      DocumentBuilder db = createDocumentBuilder();
      if (db != null) return db.newDocument();
      return null;
      }
   
   /**
    * Splits on both semicolons and commas, so "1;2,3" gives {1,2,3}, and empty tokens from
    * repeated delimiters are skipped. Any token Integer.parseInt rejects, such as " 4" with a
    * space, turns the whole result into an empty array rather than a partial one.
    */
   public static int[] parseIntArray(String str){
      StringTokenizer tk = new StringTokenizer(str, ";,");
      int[] param = new int[tk.countTokens()];
      int n = 0;
      while (tk.hasMoreTokens()){
         String item = tk.nextToken();
         try {
            int value = Integer.parseInt(item);
            param[n] = value;
            n = n +1;
            }
         catch (Exception e) {
            e.printStackTrace();
            return new int[0];
            }
         }
      return param;
      }

   /**
    * Produces the comma form parseIntArray reads back: {1,2,3} becomes "1,2,3" and an empty array
    * becomes the empty string.
    */
   public static String joinInts(int[] param){
      String out = "";
      for (int i=0; i<param.length; i = i+1){
         if (i > 0) out += ",";
         out += param[i];
         }
      return out;
      }

   /**
    * A null value still appends an empty element, so readers find the node and get an empty string
    * instead of their default.
    */
   public static Element appendTextElement(Document doc, Node parent, String name, String value){
      Element element = doc.createElement(name);
      if (value != null) element.appendChild(doc.createTextNode(value));
      parent.appendChild(element);
      return element;
      }
   
   public static Element appendIntArrayElement(Document doc, Node parent, String name, int[] param){
      Element element = doc.createElement(name);
      if (param != null) element.appendChild(doc.createTextNode(joinInts(param)));
      parent.appendChild(element);
      return element;
      }

   /**
    * Only red, green and blue are stored, so getChildColor reads back an opaque color. A null
    * color still appends an empty element.
    */
   public static Element appendColorElement(Document doc, Node parent, String tag, Color color){
      Element element = doc.createElement(tag);
      if (color != null){
         XmlUtils.appendTextElement(doc, element, "R", "" + color.getRed());
         XmlUtils.appendTextElement(doc, element, "G", "" + color.getGreen());
         XmlUtils.appendTextElement(doc, element, "B", "" + color.getBlue());
         }
      parent.appendChild(element);
      return element;
      }
   
   /**
    * The style is split into Bold and Italic flags, which getChildFont combines back into a style
    * mask.
    */
   public static Element appendFontElement(Document doc, Node parent, String tag, Font font){
      Element element = doc.createElement(tag);
      if (font != null){
         XmlUtils.appendTextElement(doc, element, "Family", font.getFamily());
         XmlUtils.appendTextElement(doc, element, "Size", "" + font.getSize());
         XmlUtils.appendTextElement(doc, element, "Bold", "" + font.isBold());
         XmlUtils.appendTextElement(doc, element, "Italic", "" + font.isItalic());
         }
      parent.appendChild(element);
      return element;
      }
   
   public static Element appendBytesElement(Document doc, Node parent, String name, byte[] param){
      Element element = doc.createElement(name);
      if (param != null) element.appendChild(doc.createTextNode(Base64Util.encode(param)));
      parent.appendChild(element);
      return element;
      }
   
   /**
    * Writes red,green,blue,alpha, for example 255,0,0,255, which is the four-part form
    * getAttributeColor requires. A null key or value leaves the element unchanged.
    */
   public static void setColorAttribute(Element element, String key, Color value){
      if (key == null || value == null) return;
      String t = value.getRed() + ","+
                 value.getGreen() + ","+
                 value.getBlue() + ","+
                 value.getAlpha();
      element.setAttribute(key, t);
      }
   
   /**
    * Stored as keyCode,modifiers,onKeyRelease, the three-part form getAttributeKeyStroke parses.
    */
   public static void setKeyStrokeAttribute(Element element, String key, KeyStroke value){
      if (key == null || value == null) return;
      String t = value.getKeyCode() + ","+
                 value.getModifiers() + ","+
                 value.isOnKeyRelease();
      element.setAttribute(key, t);
      }
   
   /**
    * The default is returned only when the child is absent; a child that exists but has no text
    * yields "".
    */
   public static String getChildText(Node parent, String nodeName, String defaultValue){
      Node node = findChild(parent, nodeName);
      if (node != null) return getChildTextValue(node);
      return defaultValue;
      }

   /**
    * Unlike the other readers, a child that exists but fails to decode returns null, not the
    * default.
    */
   public static byte[] getChildBytes(Node parent, String nodeName, byte[] defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         byte[] param = null;
         try {
            param = Base64Util.decode(text);
            }
         catch (Exception e) {
            e.printStackTrace();
            }
         return param;
         }
      return defaultValue;
      }
   
   /**
    * The text is compared only against the opposite of the default, so unrecognised text keeps the
    * default. With a default of true, only "false" or "0" (any case) give false; with a default of
    * false, only "true" or "1" give true. For example, "yes" returns whichever default was passed.
    */
   public static boolean getChildBoolean(Node parent, String nodeName, boolean defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         if (defaultValue){
            if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("0")) return false;
            return true;
            }
         else {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("1")) return true;
            return false;
            }
         }
      return defaultValue;
      }
   
   /**
    * Text that Integer.parseInt rejects returns the default; this includes empty text and text
    * with surrounding spaces.
    */
   public static int getChildInt(Node parent, String nodeName, int defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         try {
            return Integer.parseInt(text);
            }
         catch (Exception e) {
            /*do nothing*/}
         }
      return defaultValue;
      }

   /**
    * A malformed list gives an empty array rather than the default, because parseIntArray returns
    * an empty array instead of throwing.
    */
   public static int[] getChildIntArray(Node parent, String nodeName, int[] defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         try {
            return parseIntArray(text);
            }
         catch (Exception e) {
            /*do nothing*/}
         }
      return defaultValue;
      }

   /**
    * Float.parseFloat trims surrounding whitespace, unlike Integer.parseInt, and other unparsable
    * text returns the default.
    */
   public static float getChildFloat(Node parent, String nodeName, float defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         try {
            return Float.parseFloat(text);
            }
         catch (Exception e) {
            /*do nothing*/}
         }
      return defaultValue;
      }

   public static double getChildDouble(Node parent, String nodeName, double defaultValue){
      Node node  = findChild(parent, nodeName);
      if (node != null){
         String text = getChildTextValue(node);
         try {
            return Double.parseDouble(text);
            }
         catch (Exception e) {
            /*do nothing*/}
         }
      return defaultValue;
      }
   
   /**
    * Has three outcomes: a missing child gives the default, an empty child gives null, and
    * otherwise the text is parsed as yyyyMMdd. A parse failure returns the default.
    */
   public static Date getChildDate(Node parent, String name, Date defaultValue){
      Date date = null;
      Node node  = findChild(parent, name);
      if (node != null){
         String text = getChildTextValue(node);
         if (text.length() > 0) {
            try {
               date = new SimpleDateFormat("yyyyMMdd").parse(text);
               }
            catch (Exception e) {
               /*do nothing*/
               return defaultValue;
               } 
            }
         else {
            return null;
            }
         return date;
         }
      return defaultValue;
      }
   
   /**
    * defaultValue must be non-null whenever the child exists, because its channels seed the
    * per-channel defaults; a missing R, G or B keeps that channel of the default. A value outside
    * 0-255 makes the Color constructor throw.
    */
   public static Color getChildColor(Node parent, String name, Color defaultValue){
      Node node = findChild(parent, name);
      if (node != null){
         int r = XmlUtils.getChildInt(node, "R", defaultValue.getRed());
         int g = XmlUtils.getChildInt(node, "G", defaultValue.getGreen());
         int b = XmlUtils.getChildInt(node, "B", defaultValue.getBlue());
         Color param = new Color(r, g, b);
         return param;
         }
      return defaultValue;
      }

   /**
    * Each missing part falls back to the matching part of defaultValue, which must be non-null
    * when the child exists. Bold and Italic are OR-ed onto Font.PLAIN, so both true give
    * BOLD|ITALIC.
    */
   public static Font getChildFont(Node parent, String name, Font defaultValue){
      Node node = findChild(parent, name);
      if (node != null){
         String family = XmlUtils.getChildText(node, "Family", defaultValue.getFamily());
         int size = XmlUtils.getChildInt(node, "Size", defaultValue.getSize());
         boolean bold = XmlUtils.getChildBoolean(node, "Bold", defaultValue.isBold());
         boolean italic = XmlUtils.getChildBoolean(node, "Italic", defaultValue.isItalic());
         int style = Font.PLAIN;
         if (bold) style |= Font.BOLD;
         if (italic) style |= Font.ITALIC;
         return new Font(family, style, size);
         }
      return defaultValue;
      }

   /**
    * node must be an Element, because DOM getAttributes returns null for other node types and the
    * lookup would then throw.
    */
   public static String getAttributeText(Node node, String key, String defaultValue){
      Node attribute = node.getAttributes().getNamedItem(key);
      if (attribute != null){
         return attribute.getNodeValue();
         }
      return defaultValue;
      }

   /**
    * Only "true" and "false" in any case are recognised, so "1", "0" or other text keep the
    * default, unlike getChildBoolean.
    */
   public static boolean getAttributeBoolean(Node node, String key, boolean defaultValue){
      String t = XmlUtils.getAttributeText(node, key, null);
      if (t == null) return defaultValue;
      if    (t.equalsIgnoreCase("false")){
         return false;
         }
      if    (t.equalsIgnoreCase("true")){
         return true;
         }
      return defaultValue;
      }
   
   /**
    * Missing, empty or non-numeric attribute text returns the default.
    */
   public static int getAttributeInt(Node node, String key, int defaultValue){
      String t = XmlUtils.getAttributeText(node, key, null);
      if (t != null) {
         try {
            return Integer.parseInt(t);
            }
         catch (Exception e) { 
            /*do nothing*/ 
            }
         }
      return defaultValue;
      }

   public static double getAttributeDouble(Node node, String key, double defaultValue){
      String t = XmlUtils.getAttributeText(node, key, null);
      if (t != null) {
         try {
            return Double.parseDouble(t);
            }
         catch (Exception e) {
            /*do nothing*/ 
            }
         }
      return defaultValue;
      }

   /**
    * Needs exactly four comma-separated integers, as setColorAttribute writes. A three-part value,
    * a non-number, or a channel outside 0-255, which makes the Color constructor throw, returns
    * the default.
    */
   public static Color getAttributeColor(Node node, String key, Color defaultValue){
      String t = XmlUtils.getAttributeText(node, key, null);
      if (t == null) return defaultValue;
      try {
         String[] token = t.split(",");
         if (token.length != 4) return defaultValue;
         int r = Integer.parseInt(token[0]);
         int g = Integer.parseInt(token[1]);
         int b = Integer.parseInt(token[2]);
         int a = Integer.parseInt(token[3]);
         return new Color(r,g,b,a);
         }
      catch (Exception e) {
         /*do nothing*/ 
         }
      return defaultValue;
      }

   /**
    * Boolean.parseBoolean reads any third part other than "true" (any case) as false, so a bad
    * release flag does not fall back to the default.
    */
   public static KeyStroke getAttributeKeyStroke(Node node, String key, KeyStroke defaultValue){
      String t = getAttributeText(node, key, null);
      if (t == null) return defaultValue;
      try {
         String[] token = t.split(",");
         if (token.length != 3) return defaultValue;
         int keyCode = Integer.parseInt(token[0]);
         int modifiers = Integer.parseInt(token[1]);
         boolean keyRelease = Boolean.parseBoolean(token[2]);
         return  KeyStroke.getKeyStroke(keyCode, modifiers, keyRelease);
         }
      catch (Exception e) {
         /*do nothing*/ 
         }
      return defaultValue;
      }

   /**
    * Returns the first direct child whose name matches exactly and case-sensitively; deeper
    * descendants are not searched and later duplicates are ignored.
    */
   public static Node findChild(Node parent, String nodeName){
      NodeList list = parent.getChildNodes();
      for (int i=0; i<list.getLength(); i = i+1){
         Node node = list.item(i);
         if (node.getNodeName().equals(nodeName)) return node;
         }
      return null;
      }
   
   /**
    * Only the first text node is returned, so text split by a comment or CDATA section loses its
    * later pieces. A node with no text child gives "", never null.
    */
   public static String getChildTextValue(Node parent){
      NodeList list = parent.getChildNodes();
      for (int i=0; i<list.getLength(); i = i+1){
         Node node = list.item(i);
         if (node.getNodeName().equals("#text")) return node.getNodeValue();
         }
      return "";
      }

   /**
    * Returns the first CDATA section's value and ignores plain text, or returns "" when the node
    * has no CDATA section.
    */
   public static String getCdataValue(Node parent){
      NodeList list = parent.getChildNodes();
      for (int i=0; i<list.getLength(); i = i+1){
         Node node = list.item(i);
         if (node.getNodeName().equals("#cdata-section")) return node.getNodeValue();
         }
      return "";
      }

}
