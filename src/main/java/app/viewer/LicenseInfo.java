/*
 * Holds four license fields and converts them to and from an XML document with a single License
 * root. load parses a file into a document and hands it to readXml, which reads the fields only
 * when the document has exactly one License element. save builds the document with createXml and
 * writes it out indented. Fields absent from the XML keep their current values, so loading into an
 * object that already holds data merges rather than resets.
 */
package app.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds main ImageViewer license information. 
 * Provides XML createXml/readXml functionality. 
 */
public class LicenseInfo 
{
	private String generatingApp = "";
	private String generatingAppVer = "";
	private String generatingAppSerialNum = "";
	private int licOptions = 0;

	public int getLicOptions()
	{
		return licOptions;
	}

	public void setGeneratingApp(String generatingApp)
	{
		this.generatingApp = generatingApp;
	}

	public void setGeneratingAppVer(String generatingAppVer)
	{
		this.generatingAppVer = generatingAppVer;
	}

	public void setGeneratingAppSerialNum(String generatingAppSerialNum)
	{
		this.generatingAppSerialNum = generatingAppSerialNum;
	}

	public void setLicOptions(int licOptions)
	{
		this.licOptions = licOptions;
	}
	
	public void readXml(Document xmlDoc)  
	{
		NodeList elemList = xmlDoc.getElementsByTagName("License");
		// Zero or several License elements leave every field unchanged; the search covers the
		// whole document, not only the root.
		if (elemList.getLength() != 1)
			return;
		
		Node elem = elemList.item(0);		
		if (elem != null)
			readFromNode(elem);
	}
	
	public void readFromNode(Node elem) 
	{
		// Each read passes the current value as the fallback, so a missing child element leaves
		// that field as it was.
		generatingApp = XmlUtils.getChildText(elem, "GeneratingApp", generatingApp);
		generatingAppVer = XmlUtils.getChildText(elem, "GeneratingAppVer", generatingAppVer);
		generatingAppSerialNum = XmlUtils.getChildText(elem, "GeneratingAppSerialNum", generatingAppSerialNum);
		licOptions = XmlUtils.getChildInt(elem, "LicOptions", licOptions);
	}
	
	public Document createXml() 
	{
		Document xmlDoc = XmlUtils.newDocument();

		Element root = xmlDoc.createElement("License"); 
		// The format version is written out, but readXml does not check it.
		root.setAttribute("FormatVersion", "1.0");
		xmlDoc.appendChild(root);

		XmlUtils.appendTextElement(xmlDoc, root, "GeneratingApp", generatingApp);
		XmlUtils.appendTextElement(xmlDoc, root, "GeneratingAppVer", generatingAppVer);
		XmlUtils.appendTextElement(xmlDoc, root, "GeneratingAppSerialNum", generatingAppSerialNum);
		XmlUtils.appendTextElement(xmlDoc, root, "LicOptions", "" + licOptions);

		return xmlDoc;
	}
	
	/**
	 * Loads license info from local file
	 *
	 * @param fl license file
	 */
	public synchronized void load(File fl)
					throws FileNotFoundException,
						   SAXException,
						   IOException 
	{
		// A missing file is not an error: the call returns and the fields keep their values.
		if (fl.exists()) 
		{
			FileInputStream fis = null;
	
			try 
			{
				fis = new FileInputStream(fl);
				DocumentBuilder parser = XmlUtils.createDocumentBuilder();
				Document doc = parser.parse(fis);
				readXml(doc);
			}
			finally
			{
				// Closed in finally so the stream is released whether parsing succeeds or throws.
				if (fis != null) 
					fis.close(); 
			}
		}
	}

	/**
	 * Save license info to local file
	 *
	 * @param fl license file
	 */
	public synchronized void save(File fl)
					throws FileNotFoundException,
						   TransformerConfigurationException,
						   TransformerException, 
						   IOException 
	{
		// The document is built before the file is opened, so a failure while building leaves any
		// existing file untouched.
		Document doc = createXml();

		FileOutputStream fos = null;

		try 
		{
			fos = new FileOutputStream(fl);
	
			Transformer transf = TransformerFactory.newInstance().newTransformer();
			transf.setOutputProperty(OutputKeys.INDENT, "yes");
			transf.setOutputProperty(OutputKeys.METHOD, "xml");
			// Two namespace-qualified indent-amount keys ask for a two-space indent. JAXP lets a
			// transformer skip namespaced properties it does not support instead of throwing, so
			// setting both does no harm.
			transf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transf.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			transf.transform(new DOMSource(doc), new StreamResult(fos));
		} 
		finally
		{
			if (fos != null)
				fos.close();
		}
	}
}
