package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class encapsulate the process needed to interact with the external
 * CD/DVD burner application.
 */
public class DiscBurner {

	//------------------------
	//
	//  Private data
	//
	//------------------------

	private ImageViewer viewer      = null;
	private String      burnerId    = "";
	private String      description = "";
	private Process     process     = null;
	private Thread      outputThread = null;
	private Thread      errorThread  = null;
	private BufferedReader outputReader = null;
	private BufferedReader errorReader  = null;

	//------------------------
	//
	//  Constructor
	//
	//------------------------

	/**
	 * Constructor
	 * @param viewer Viewer instance
	 * @param burnerId ID identifying the CD/DVD burner to communicate with
	 * @param description Plain text describing the CD/DVD burner to be shown on the GUI
	 */
	public DiscBurner(ImageViewer viewer, String burnerId, String description) {
		this.viewer = viewer;
		this.burnerId = burnerId;
		this.description = description;
	}

	//------------------------
	//
	//  Methods
	//
	//------------------------

	public String getBurnerId() {
		return burnerId;
	}

	/**
	 * This method ask the external CD/DVD burner application to enumerate
	 * all CD/DVD burner devices associated with the the system where
	 * the Viewer is running.
	 * 
	 * @param viewer Viewer instance
	 * @return Vector of DiscBurner instances, one per device found
	 */
	public static Vector listBurners(ImageViewer viewer) {
		// Always returns a Vector, never null. It is empty when no lister path is configured, the
		// process cannot start, or no line has two tab-separated fields.
		Vector burners = new Vector();
		if(ClientSettings.getInstance().getBurnersAppPathname().length() > 0) {
			try {
				System.out.println("Getting available burners [" + ClientSettings.getInstance().getBurnersAppPathname() + "]...");
				Process ps = Runtime.getRuntime().exec(new String[] { ClientSettings.getInstance().getBurnersAppPathname() });
				if(ps != null) {
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(ps.getInputStream()));
					String line = null;
					while ((line = stdInput.readLine()) != null) {
						line = line.trim();
						// Blank lines are skipped first so the charAt(length - 1) checks below
						// never run on an empty string.
						if(line.length() == 0) continue;
						// Zap trailing CRLF
						while(line.charAt(line.length() - 1) == '\r' || line.charAt(line.length() - 1) == '\n') {
							line = line.substring(0, line.length() - 1);
						}
						// Each line is read as "<id>TAB<description>". Fields after the second are
						// ignored, and lines with fewer than two fields are dropped.
						StringTokenizer st = new StringTokenizer(line, "\t");
						if(st.countTokens() >= 2) {
							String burnerId = st.nextToken().trim();
							String description = st.nextToken().trim();
							burners.addElement(new DiscBurner(viewer, burnerId, description));
							DebugLog.log(viewer, "Burning device #" + burners.size() + ", ID = " + burnerId + ", Descr = " + description);
						}

					}
					stdInput.close();
					// All output is read before waiting, so the lister cannot stall on a full pipe
					// while this thread blocks in waitFor.
					ps.waitFor();
				}
			} catch(Exception ex) {
				// Failures are only printed, and any burners parsed before the failure are still
				// returned.
				ex.printStackTrace();
			}
		}
		return burners;
	}

	/**
	 * This method execute the external CD/DVD burner to start burning
	 * a specified folder.
	 * 
	 * @param folderPathname Pathname of the folder that have to be burned to CD/DVD/Blu-Ray
	 * @return exit value of the external application, 1 on failure
	 */
	public int burnFolder(String folderPathname) {
		// Returns the tool's exit value. Returns 1 when no tool path is configured or when
		// starting or waiting throws, so a tool that itself exits with 1 looks the same.
		int retValue = 0;
		process = null;
		if(ClientSettings.getInstance().getBurnFolderAppPathname().length() > 0) {
			String showCmdLine = "";
			// args[0] is the executable and the configured arguments follow, with placeholders
			// replaced in each. For example, {"-dev", "%BURNER_ID%"} with burner ID "2" becomes
			// {tool, "-dev", "2"}.
			String[] args = new String[ClientSettings.getInstance().getBurnFolderAppArgs().length + 1];
			args[0] = ClientSettings.getInstance().getBurnFolderAppPathname();
			showCmdLine += args[0];
			for(int i=0;i<ClientSettings.getInstance().getBurnFolderAppArgs().length;i++) {
				args[1 + i] = ClientSettings.getInstance().getBurnFolderAppArgs()[i];
				args[1 + i] = StringUtils.replaceAll(args[1 + i], "%FOLDER_TO_BURN%", folderPathname);
				args[1 + i] = StringUtils.replaceAll(args[1 + i], "%BURNER_ID%", burnerId);  
				// showCmdLine is only for logging. The process gets the args array, so a folder
				// path containing spaces stays a single argument.
				showCmdLine += " " + args[1 + i];
			}
			try {
				DebugLog.log(viewer, "Burn Folder. Executing: " + showCmdLine);
				System.out.println("Burn Folder. Executing: " + showCmdLine);
				process = Runtime.getRuntime().exec(args);
				if(process != null) {
					// Read app's standard output
					outputThread = new Thread() {
						@Override
						public void run() {
							outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							String line = null;
							System.out.println("<BurnFolder output START>");
							try {
								while ((line = outputReader.readLine()) != null) {
									System.out.println("<BurnFolder output>: " + line);
								}
								outputReader.close();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
							outputReader = null;
							outputThread = null;
							System.out.println("<BurnFolder output END>");
						}
					};
					// Read app's error output
					errorThread = new Thread() {
						@Override
						public void run() {
							errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
							String line = null;
							System.out.println("<BurnFolder error START>");
							try {
								while ((line = errorReader.readLine()) != null) {
									System.out.println("<BurnFolder error>: " + line);
								}
								errorReader.close();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
							errorReader = null;
							errorThread = null;
							System.out.println("<BurnFolder error END>");
						}
					};
					// Daemon threads do not keep the JVM alive if the child never closes its
					// streams.
					outputThread.setDaemon(true);
					errorThread.setDaemon(true);
					outputThread.start();
					errorThread.start();
					// Wait for the process ends, returning the value returned by the external app
					int ret = process.waitFor();
					System.out.println("Burn Folder process exited with value " + ret);
					outputThread = null;
					errorThread = null;
					retValue = ret;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				retValue = 1;
			}
		} else {
			retValue = 1;
		}
		process = null;
		return retValue;
	}

	//------------------------
	//
	//  Overrides
	//
	//------------------------

	@Override
	public String toString() {
		return description;
	}
}
