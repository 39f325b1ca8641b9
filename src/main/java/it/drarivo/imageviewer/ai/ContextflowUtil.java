/*
 * Builds a query URL for an external study-search service, signed with a token over the user, the
 * current epoch second and the static apiKey; main prints one sample URL.
 */
package it.drarivo.imageviewer.ai;

import app.viewer.CryptoUtil;

import java.time.Instant;

public class ContextflowUtil
{
	static public String apiKey = "<CONTEXTFLOW_API_KEY>";
	static public String baseUrl = "https://search-lung-ct.integration.contextflow.com";

	public static String buildQueryUrl( String user, String studyUID)
	{
		long timestamp = Instant.now().getEpochSecond();
		String token = computeToken( user, timestamp, apiKey);
	    return baseUrl+"/uidquery/123?StudyInstanceUID="+studyUID+
	    			  "&user="+user+
	    			  "&timestamp="+timestamp+
	    			  "&token="+token;
	}
	
	public static String computeToken(String user, long timestamp, String key)
	{
		// Plain concatenation with no separators: user admin at timestamp 1000 hashes admin1000
		// followed by the key.
		String toHash = user+timestamp+key;
		return CryptoUtil.sha256Hex(toHash).toLowerCase();
	}
	
	public static void main(String[] args)
	{
		String url = buildQueryUrl( "admin", "1.3.46.670589.33.1.63806440962284060000001.4814926733484105038");
		System.out.println("Test URL: "+url+"\n\n");

		System.out.println("END\n\n");
	}
	
}
