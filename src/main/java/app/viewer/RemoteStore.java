/*
 * Operations on remote locations given by URLs or by address and port: connecting, probing,
 * opening, copying, uploading, downloading, existence checks, deletion, directory creation and a
 * secure-mode switch.
 */
package app.viewer;

import java.net.URL;

public interface RemoteStore
{
	public void connect();
	public void copyFile(URL src, URL target);
	public void upload(String srcFile, int port, String password);
	public void download(URL dst);
	public void open(String address, int port);
	public boolean probe(String address, int port);
	public URL resolveUrl(URL url, String address, int port);
	public boolean exists(URL url);
	public void delete(String fileRef);
	public void makeDirectory(String address);
	public boolean isValidName(String address);
	public void setSecure(boolean useSecure);
	public boolean isConnected();
}
