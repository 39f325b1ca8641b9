package app.viewer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local cache of downloaded instances: remote URLs and SOP Instance UIDs are mapped to the
 * cache files holding their data. With secure mode on, files under the cache root are stored
 * obfuscated (FileUtils.encode); registered temporary folders (e.g. for burning) are exempt.
 */
public class LocalCacheResolver implements RemoteStore
{
	private final Map<String, URL> urlMap = new HashMap<String, URL>();
	private final Map<String, String> uidMap = new HashMap<String, String>();
	private final List<String> tempFolders = new ArrayList<String>();
	private String rootPath = System.getProperty("java.io.tmpdir");
	private boolean secure = false;

	/** Path of the cache file of an instance: dir/N/uid for storage class 1, dir/N/uid.0 for class 0, N (0-15) from the uid
	 * (the numbered folders genericDeleteCacheFolderContent empties). */
	public static String buildCachePath(String dir, String uid, int storageClass, boolean makeDirs)
	{
		// Characters other than letters, digits, '.', '_' and '-' become '_', e.g. "a/b" gives
		// "a_b". The low four bits of its hash pick folder 0-15, never negative.
		String name = uid.replaceAll("[^0-9A-Za-z._-]", "_");
		dir += "/" + (name.hashCode() & 15);
		if (makeDirs)
			new File(dir).mkdirs();
		// Only class 1 goes without a suffix; every other class gets "." plus its number.
		if (storageClass != 1)
			name += "." + storageClass;
		return dir + "/" + name;
	}

	public String buildPath(String uid, int storageClass, boolean makeDirs)
	{
		return buildCachePath(rootPath, uid, storageClass, makeDirs);
	}

	public String getRootPath()
	{
		return rootPath;
	}

	public void setRootPath(String rootPath)
	{
		this.rootPath = rootPath;
	}

	// forgets every mapping
	public synchronized void connect()
	{
		// Temporary folders, the root path and the secure flag are kept.
		urlMap.clear();
		uidMap.clear();
	}

	// the data of src is now in the local file target
	public synchronized void copyFile(URL src, URL target)
	{
		urlMap.put(src.toString(), target);
	}

	// the instance uid is stored in the local file path
	public synchronized void upload(String uid, int storageClass, String path)
	{
		if (uid != null && uid.length() > 0)
			uidMap.put(uid, path);
	}

	public synchronized void download(URL src)
	{
		urlMap.remove(src.toString());
	}

	// forgets the instance and removes its cache files
	public synchronized void open(String uid, int storageClass)
	{
		File f;
		// Loops because findFile returns the mapped path first and then the computed one. It stops
		// when nothing is found or a delete fails.
		while ((f = findFile(uid, storageClass)) != null && f.delete())
			;
		uidMap.remove(uid);
	}

	// true when a cache file of the instance exists
	public synchronized boolean probe(String uid, int storageClass)
	{
		return findFile(uid, storageClass) != null;
	}

	/** The local file URL holding the data of url (or of instance uid), otherwise url itself. */
	public synchronized URL resolveUrl(URL url, String uid, int storageClass)
	{
		try
		{
			URL mapped = url != null ? urlMap.get(url.toString()) : null;
			// A mapping whose file has vanished is ignored, falling back to the uid lookup and
			// then to url itself.
			if (mapped != null && new File(mapped.toURI()).exists())
				return mapped;
			File f = findFile(uid, storageClass);
			if (f != null)
				return f.toURI().toURL();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any failure, e.g. a mapped URL that is not a file URL, also yields the original url.
		return url;
	}

	private File findFile(String uid, int storageClass)
	{
		if (uid == null || uid.length() == 0)
			return null;
		String path = uidMap.get(uid);
		if (path != null && new File(path).exists())
			return new File(path);
		// Every class other than 0 is looked up as class 1.
		File f = new File(buildPath(uid, storageClass == 0 ? 0 : 1, false));
		return f.exists() ? f : null;
	}

	// true when the data of url comes from the cache
	public synchronized boolean exists(URL url)
	{
		if (url == null)
			return false;
		// A file URL counts as cached only inside the cache root and outside the temporary
		// folders; other URLs count only when mapped.
		if (HttpFetch.isFileUrl(url))
		{
			try
			{
				return isValidName(new File(url.toURI()).getAbsolutePath());
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return urlMap.containsKey(url.toString());
	}

	public synchronized void delete(String folder)
	{
		// Only unregisters the folder; nothing on disk is touched.
		tempFolders.remove(new File(folder).getAbsolutePath());
	}

	public synchronized void makeDirectory(String folder)
	{
		// Only registers the folder; no directory is created.
		tempFolders.add(new File(folder).getAbsolutePath());
	}

	// true for a path inside the cache root and outside every temporary folder
	public synchronized boolean isValidName(String path)
	{
		String p = new File(path).getAbsolutePath();
		for (String t : tempFolders)
		{
			if (p.startsWith(t))
				return false;
		}
		return p.startsWith(new File(rootPath).getAbsolutePath());
	}

	public void setSecure(boolean useSecure)
	{
		this.secure = useSecure;
	}

	public boolean isConnected()
	{
		// Reports the flag set by setSecure.
		return secure;
	}
}
