/* Stand-in for the commercial JIDE licence manager (com.jidesoft.utils.Lm): the stand-in libraries need no licence, so registering one does nothing. */
package com.jidesoft.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.jidesoft.plaf.LookAndFeelFactory;

public class Lm {
	public static void verifyLicense(String companyName, String projectName, String licenseKey) {
	}

	/** Version of the jide-oss library on the classpath, from its Maven metadata; null if unknown. */
	public static String getProductVersion() {
		try (InputStream in = LookAndFeelFactory.class.getResourceAsStream("/META-INF/maven/com.jidesoft/jide-oss/pom.properties")) {
			Properties p = new Properties();
			if (in != null)
				p.load(in);
			return p.getProperty("version");
		}
		catch (IOException x) {
			return null;
		}
	}
}
