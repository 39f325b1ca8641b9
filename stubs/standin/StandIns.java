/* Starts the stand-ins for the servers the viewer talks to: the web server (WebServerStandIn) on a folder of DICOM files,
   the licence manager (LicenseServerStandIn, always refuses) and, with a port, the sharing portal (SharingPortalStandIn).
   Usage: java standin.StandIns [webPort [studyFolder [licensePort [sharingPort]]]]
   Defaults (or the system properties standin.port, standin.folder, standin.licensePort, standin.sharingPort,
   standin.users, standin.aet): 8080, the current directory, 7400, no sharing portal, FOLDER/users.properties, STANDIN. */
package standin;

import java.io.File;

public class StandIns {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(arg(args, 0, "standin.port", "8080"));
		File folder = new File(arg(args, 1, "standin.folder", "."));
		int licensePort = Integer.parseInt(arg(args, 2, "standin.licensePort", "7400"));
		String sharingPort = arg(args, 3, "standin.sharingPort", "");
		String users = System.getProperty("standin.users");
		WebServerStandIn web = new WebServerStandIn(port, folder, users == null ? null : new File(users), System.getProperty("standin.aet", "STANDIN"));
		web.start();
		LicenseServerStandIn license = new LicenseServerStandIn(licensePort);
		license.start();
		System.out.println("Web server stand-in: http://127.0.0.1:" + web.getPort() + "/ on " + folder.getAbsolutePath());
		System.out.println("Licence server stand-in (always refuses): 127.0.0.1:" + license.getPort());
		if (!sharingPort.isEmpty()) {
			SharingPortalStandIn sharing = new SharingPortalStandIn(Integer.parseInt(sharingPort));
			sharing.start();
			System.out.println("Sharing portal stand-in (unpaid): http://127.0.0.1:" + sharing.getPort() + "/REV/");
		}
	}

	private static String arg(String[] args, int i, String property, String def) {
		return args.length > i ? args[i] : System.getProperty(property, def);
	}
}
