/*
 * Wraps the Dropbox SDK for one account: interactive authorization through a local callback
 * server, uploads of local files (plain or encrypted with the stored key and IV), shared link
 * creation and account lookup. Each file, link or account call builds a fresh DbxClientV2 from the
 * token held in the shared DropboxAuthInfo, which authorize fills in, so a token must be present
 * first. Uploads route through upload, which picks plain or encrypted by the linked flag, then
 * through uploadStream, which sends small files in one request and larger ones in 1 MB session
 * chunks. The WithRetry methods share one retry policy, and each successful upload appends its
 * metadata to uploadedFiles.
 */
package app.viewer;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.DbxWebAuth.BadRequestException;
import com.dropbox.core.DbxWebAuth.BadStateException;
import com.dropbox.core.DbxWebAuth.CsrfException;
import com.dropbox.core.DbxWebAuth.NotApprovedException;
import com.dropbox.core.DbxWebAuth.ProviderException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("deprecation")
public class DropboxClient 
{
	private DropboxAuthInfo authInfo;
	/**
	 * Metadata of each file this client has uploaded, in upload order; nothing in this class
	 * clears it.
	 */
	private ArrayList<FileMetadata> uploadedFiles = new ArrayList<FileMetadata>();
	
	public DropboxClient(DropboxAuthInfo authInfo)
	{
		this.authInfo = authInfo;
	}
	
	/**
	 * Returns the stored token; only when it is null or empty and authorize is true does it run
	 * the interactive browser flow. Every caller in this class passes false.
	 */
	@SuppressWarnings("cast")
	protected String getAccessToken(boolean authorize) throws MalformedURLException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		String result = authInfo.getAccessToken();
		if (result == null || result.length() == 0)
		{
			if (authorize)
				result = authorize(null).getAccessToken();
		}
		
		return result;
	}
	
	public DropboxAuthInfo getAuthInfo()
	{
		return authInfo;
	}
	
	/**
	 * Blocks until the browser redirect reaches the local server or the wait ends early. The
	 * redirect URI is built from the port actually bound, and the identical string must be passed
	 * to finishFromRedirect; the session store carries the state value that authorize writes and
	 * finishFromRedirect checks. On success the token and user id are written into the shared
	 * authInfo, so every holder of that object sees them.
	 */
	public DbxAuthFinish authorize(Lifecycle lifeCycle) throws MalformedURLException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		DbxAppInfo appInfo = new DbxAppInfo("YOUR_APP_KEY", "YOUR_APP_SECRET");
		DbxRequestConfig requestConfig = new DbxRequestConfig("RemotEye Suite/10.0.2");
		
		AuthCallbackServer localhostServer = new AuthCallbackServer();
		localhostServer.startServer();
		
		SessionStore sessionStore = new SessionStore();
		DbxWebAuth webAuth = new DbxWebAuth(requestConfig, appInfo);
		DbxWebAuth.Request request = DbxWebAuth.newRequestBuilder().withRedirectUri("http://localhost:" + localhostServer.getPort() + "/ViewerEmbeddedServer/AuthorizeCallback", sessionStore).build();
		
		String authorizeUrl = webAuth.authorize(request);
		ImageViewer.openInBrowser(new URL(authorizeUrl));
		
		localhostServer.awaitCallback(lifeCycle);
		// Stopping before finishFromRedirect is fine because the callback parameters are already
		// held in memory.
		localhostServer.stopServer();
		
		DbxAuthFinish authFinish = webAuth.finishFromRedirect("http://localhost:" + localhostServer.getPort() + "/ViewerEmbeddedServer/AuthorizeCallback", sessionStore, localhostServer.getParameters());
		authInfo.setAccessToken(authFinish.getAccessToken());
		authInfo.setUserId(authFinish.getUserId());
	
		return authFinish;
	}
	
	public String createSharedLink(String remotePath) throws MalformedURLException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		DbxRequestConfig requestConfig = new DbxRequestConfig("RemotEye Suite/10.0.2");
		DbxClientV2 client = new DbxClientV2(requestConfig, getAccessToken(false));
		
		String result = client.sharing().createSharedLinkWithSettings(remotePath).getUrl();
		// Swaps the host of the returned URL for the direct-content host, so the link serves the
		// file itself.
		result = StringUtils.replaceAll(result, "www.dropbox.com", "dl.dropboxusercontent.com");
		
		return result;
	}
	
	/**
	 * Retry policy, also used by uploadWithRetry and uploadFileWithRetry: a RateLimitException
	 * sleeps one second and its decrement cancels the finally increment, so rate limits never use
	 * up an attempt; any other error sleeps 500 ms and retries until the last attempt, where it is
	 * rethrown. With maxRetries 3, failures on attempts 0 and 1 retry and a failure on attempt 2
	 * is thrown; maxRetries 0 makes no attempt and returns an empty string.
	 */
	public String createSharedLinkWithRetry(String remotePath, int maxRetries) throws MalformedURLException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, InterruptedException
	{
		int retryCount = 0;
		boolean uploaded = false;
		String result = "";
		
		while (retryCount < maxRetries && !uploaded)
		{
			try
			{
				result = createSharedLink(remotePath);
				uploaded = true;
			}
			catch (RateLimitException e)
			{
				e.printStackTrace();
				Thread.sleep(1000);
				retryCount --;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
						
				// An interrupted thread rethrows at once instead of sleeping for another attempt.
				if (retryCount < maxRetries-1 && !Thread.currentThread().isInterrupted())
				{
					Thread.sleep(500);
				}
				else
					throw e;
			}
			finally
			{
				retryCount ++;
			}
		}
		
		return result;
	}
	
	public FullAccount getCurrentAccount2() throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		DbxRequestConfig requestConfig = new DbxRequestConfig("RemotEye Suite/10.0.2");
		DbxClientV2 client = new DbxClientV2(requestConfig, getAccessToken(false));
		
		FullAccount result = client.users().getCurrentAccount();				
		return result;
	}
	
	public void upload(File inputFile, String remotePath, ValueWriter logWriter, int maxLogSize, int uploadLogValue) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Missing or unlinked auth info uploads the bytes as read; linked auth info encrypts them
		// with the stored key and IV.
		if (authInfo == null || !authInfo.isLinked())
			uploadWithProgress(inputFile, remotePath, logWriter, maxLogSize, uploadLogValue);
		else
			uploadEncrypted(inputFile, remotePath, authInfo.getKeys().getKey(), authInfo.getKeys().getIv(), logWriter, maxLogSize, uploadLogValue);
	}
	
	public void uploadWithRetry(File inputFile, String remotePath, ValueWriter logWriter, int maxLogSize, int uploadLogValue, int maxRetries) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InterruptedException
	{
		int retryCount = 0;
		boolean uploaded = false;
		
		while (retryCount < maxRetries && !uploaded)
		{
			try
			{
				// Each attempt opens the file anew and restarts the upload from its first byte.
				upload(inputFile, remotePath, logWriter, maxLogSize, uploadLogValue);
				uploaded = true;
			}
			catch (RateLimitException e)
			{
				e.printStackTrace();
				Thread.sleep(1000);
				retryCount --;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
						
				if (retryCount < maxRetries-1 && !Thread.currentThread().isInterrupted())
				{
					Thread.sleep(500);
				}
				else
					throw e;
			}
			finally
			{
				retryCount ++;
			}
		}
	}
	
	/**
	 * Single-request upload of the whole file, sized by file.length(), overwriting anything at
	 * remotePath; uploadCryptoInfo uses it for its small settings file.
	 */
	public void uploadFile(File file, String remotePath) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		DbxRequestConfig requestConfig = new DbxRequestConfig("RemotEye Suite/10.0.2");
		DbxClientV2 client = new DbxClientV2(requestConfig, getAccessToken(false));
		
		CaptureInputStream is = new CaptureInputStream(new InterruptibleInputStream(new FileInputStream(file)));
		// Decrypt mode on the capture stream is switched on only when the data dictionary is
		// connected and accepts this file's path; the other upload methods apply the same test.
		if (Messages.getDataDictionary().isConnected() && Messages.getDataDictionary().isValidName(file.getAbsolutePath()))
			is.setDecrypt(true);
		
		try
		{
			UploadBuilder uploader = client.files().uploadBuilder(remotePath);
			uploader.withMode(WriteMode.OVERWRITE);
			
			FileMetadata metadata = uploader.uploadAndFinish(is, file.length());		
			uploadedFiles.add(metadata);
		}
		finally
		{
			// Closed even when the SDK call throws, so a failed attempt does not keep the file
			// open.
			is.close();
		}
	}
	
	public void uploadFileWithRetry(File file, String remotePath, int maxRetries) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, InterruptedException
	{
		int retryCount = 0;
		boolean uploaded = false;
		
		while (retryCount < maxRetries && !uploaded)
		{
			try
			{
				uploadFile(file, remotePath);
				uploaded = true;
			}
			catch (RateLimitException e)
			{
				e.printStackTrace();
				Thread.sleep(1000);
				retryCount --;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
						
				if (retryCount < maxRetries-1 && !Thread.currentThread().isInterrupted())
				{
					Thread.sleep(500);
				}
				else
					throw e;
			}
			finally
			{
				retryCount ++;
			}
		}
	}
	
	public void uploadWithProgress(File inputFile, String remotePath, ValueWriter logWriter, int maxLogSize, int uploadLogValue) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException
	{
		CaptureInputStream is = new CaptureInputStream(new InterruptibleInputStream(new FileInputStream(inputFile)));
		if (Messages.getDataDictionary().isConnected() && Messages.getDataDictionary().isValidName(inputFile.getAbsolutePath()))
			is.setDecrypt(true);
		
		try
		{
			FileMetadata fileMetadata = uploadStream(is, remotePath, inputFile.length(), logWriter, maxLogSize, uploadLogValue);		
			uploadedFiles.add(fileMetadata);
		}
		finally
		{
			is.close();
		}
	}
	
	/**
	 * Encrypts on the fly: file bytes pass through the capture stream, then the cipher stream,
	 * then a second capture stream that uploadStream reads. The size given for progress and for
	 * the chunking choice is the plain file length.
	 */
	public void uploadEncrypted(File inputFile, String remotePath, byte[] key, byte[] iv, ValueWriter logWriter, int maxLogSize, int uploadLogValue) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		CaptureInputStream cis1 = null;
		CaptureInputStream es = null;
		try
		{
			cis1 = new CaptureInputStream(new InterruptibleInputStream(new FileInputStream(inputFile)));
			if (Messages.getDataDictionary().isConnected() && Messages.getDataDictionary().isValidName(inputFile.getAbsolutePath()))
				cis1.setDecrypt(true);
			
			InputStream is = CryptoUtil.cipherStream(cis1, Cipher.ENCRYPT_MODE, key, iv);
			es = new CaptureInputStream(is);
			
			FileMetadata fileMetadata = uploadStream(es, remotePath, inputFile.length(), logWriter, maxLogSize, uploadLogValue);		
			uploadedFiles.add(fileMetadata);
		}
		finally
		{
			FileUtils.closeQuietly(es);
			FileUtils.closeQuietly(cis1);
		}
	}
	
	/**
	 * Returns the metadata of the committed file. Files up to chunkSize go in one request; larger
	 * ones open an upload session with the first chunk and append chunks until the progress stream
	 * reports end of data, the cursor offset being its byte count. For a 2.5 MB file: start sends
	 * 1,048,576 bytes, appends bring the offset to 2,097,152 and then 2,621,440, and the finish
	 * commits at that offset.
	 */
	private FileMetadata uploadStream(InputStream is, String remotePath, long actualFileSize, ValueWriter logWriter, int maxLogSize, int uploadLogValue) throws MalformedURLException, DbxException, BadRequestException, BadStateException, BadStateException, NotApprovedException, CsrfException, ProviderException, IOException
	{
		FileMetadata result = null;
		
		DbxRequestConfig requestConfig = new DbxRequestConfig("RemotEye Suite/10.0.2");
		DbxClientV2 client = new DbxClientV2(requestConfig, getAccessToken(false));
		
		String sessionId = null;
		long mark = 0;
		
		// Every byte sent passes through this wrapper, which both reports progress and supplies
		// the byte count used as the session offset.
		InputStream pis = new ProgressInputStream(is, actualFileSize, logWriter, maxLogSize, uploadLogValue);
		
		// 1 MB
		int chunkSize = 1024 * 1024;
		
		UploadSessionCursor cursor = null;
		if (actualFileSize <= chunkSize)
		{
			UploadBuilder uploadBuilder = client.files().uploadBuilder(remotePath);
			uploadBuilder.withMode(WriteMode.OVERWRITE);
			result = uploadBuilder.uploadAndFinish(pis);
		}
		else
		{
			if (sessionId == null)
			{
				// The limit argument makes this read at most chunkSize bytes, leaving the rest of
				// the stream for the append loop.
				UploadSessionStartResult startResult = client.files().uploadSessionStart().uploadAndFinish(pis, chunkSize);
				sessionId = startResult.getSessionId();
				mark = ((ProgressInputStream)pis).getBytesRead();
				
				// Interruption is checked between chunks, so a cancelled upload stops after the
				// current chunk and the session is never finished.
				if (Thread.currentThread().isInterrupted())
					throw new DbxException("Upload has been interrupted");				
			}
			
			cursor = new UploadSessionCursor(sessionId, mark);				
			while (!((ProgressInputStream)pis).isEof())
			{
				client.files().uploadSessionAppendV2(cursor).uploadAndFinish(pis, chunkSize);
				mark = ((ProgressInputStream)pis).getBytesRead();
				
				if (Thread.currentThread().isInterrupted())
					throw new DbxException("Upload has been interrupted");				
				// The next append must start at the server's current offset, which equals the
				// total bytes read so far.
				cursor = new UploadSessionCursor(sessionId, mark);				
			}
				
			CommitInfo commitInfo = CommitInfo.newBuilder(remotePath).withMode(WriteMode.OVERWRITE).build();
			result = client.files().uploadSessionFinish(cursor, commitInfo).finish();
		}
		
		if (Thread.currentThread().isInterrupted())
			throw new DbxException("Upload has been interrupted");				

		// A log entry is written only for a non-empty file with a writer, a non-negative
		// maxLogSize and an uploadLogValue that is positive and above maxLogSize.
		if (actualFileSize > 0 && logWriter != null)
			if (maxLogSize >= 0 && uploadLogValue > 0 && uploadLogValue > maxLogSize)
				logWriter.writeTimestampedLog(this, uploadLogValue, "");
		
		return result;
	}
	
	/**
	 * Does nothing unless auth info is linked and has keys. Writes the password, Base64 salt,
	 * iteration count and Base64 IV, not the derived key, to a temporary file, uploads it under
	 * the shared retry policy and deletes the file afterwards even when the upload fails.
	 */
	public void uploadCryptoInfo(String destPath, int maxRetries) throws FileNotFoundException, IOException, DbxException, BadRequestException, BadStateException, CsrfException, NotApprovedException, ProviderException, InterruptedException
	{
		if (authInfo != null && authInfo.getKeys() != null && authInfo.isLinked())
		{
			CryptoSettings settings = new CryptoSettings();

			settings.setPassword(authInfo.getKeys().getPassword());
			settings.setSalt(Base64Util.encode(authInfo.getKeys().getSalt()));
			settings.setIterations(authInfo.getKeys().getIterations());
			settings.setIv(Base64Util.encode(authInfo.getKeys().getIv()));
			
			File infoFile = null;
			try
			{
				infoFile = File.createTempFile("CryptoInfo", "Txt");
				settings.saveToFile(infoFile.getAbsolutePath());
				
				uploadFileWithRetry(infoFile, destPath, maxRetries);
			} 
			finally
			{
				if (infoFile != null && infoFile.exists())
					infoFile.delete();
			}
		}
	}
}
