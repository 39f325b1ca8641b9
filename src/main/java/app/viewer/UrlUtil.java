/*
 * String helpers for URLs: UTF-8 encoding with a fallback, simple query-parameter lookup and
 * appending a parameter.
 */
package app.viewer;

import java.net.URL;
import java.net.URLEncoder;

public class UrlUtil
{
	/**
	 * If encoding fails, the text is returned unchanged.
	 */
	public static String urlEncode(String text)
	{
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return text;
		}
	}
	
	public static String getParamFromUrl(String param, URL url, String defaultValue)
	{
		return getParam(param, url.toString(), defaultValue);
	}
	
	/**
	 * Looks for "?param=" first, then "&param=". The offset adds 2 for the separator and "=", so
	 * "x?id=5&y=2" with "id" gives "5". The value is returned undecoded.
	 */
	public static String getParam(String param, String url, String defaultValue)
	{
		int pos = url.indexOf("?"+param+"=");
		if (pos == -1)
			pos = url.indexOf("&"+param+"=");
		if (pos >= 0)
		{
			String value = url.substring(pos+param.length()+2);
			int endPos = value.indexOf("&");
			if (endPos >= 0)
				value = value.substring(0, endPos);
			return value;
		}
		else
			return defaultValue;
	}
	
	/**
	 * Key and value are appended as given, without URL encoding.
	 */
	public static String appendParam(String baseUrl, String key, String value)
	{
		String newUrl = baseUrl;
		if (baseUrl.indexOf("?") >= 0)
			newUrl += ("&"+key+"="+value);
		else
			newUrl += ("?"+key+"="+value);
		return newUrl;
	}
}
