package com.evnevo.Tools.Net;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Small HTTP client on java.net.HttpURLConnection (Apache HttpClient's own client does not run
 * everywhere this code runs; only its exception classes are used).
 * <ul>
 * <li>Redirects are followed, also between http and https (at most MAX_REDIRECTS).</li>
 * <li>A refused connection throws HttpHostConnectException, a connect timeout
 * ConnectTimeoutException, a read timeout SocketTimeoutException, an unknown host
 * UnknownHostException.</li>
 * <li>A final status outside 2xx (other than 304 on getResultExtend) throws HttpResponseException,
 * a ClientProtocolException.</li>
 * </ul>
 */
public class NetUtil {
	
	public static final String DEFAULT_CHARSET 		= "UTF-8";
	public static final int MAX_REDIRECTS 			= 5;
	
	protected static String strUserAgent = null;
	
	/**
	 * User agent sent by every request that does not name its own.
	 */
	public static void setUseragent(String strUserAgent){
		NetUtil.strUserAgent = strUserAgent;
	}
	
	/**
	 * Text reply of getResultExtend.
	 */
	public static class StringHTTPResult {
		protected boolean bnNotChanged = false;
		protected String strData = null;
		protected String strETag = null;
		protected String strLastModified = null;
		
		/**
		 * True on a 304 reply to the ETag / Last-Modified sent; getData is then null.
		 */
		public boolean isNotChanged(){
			return bnNotChanged;
		}
		
		public String getData(){
			return strData;
		}
		
		/**
		 * The reply's ETag header, or null.
		 */
		public String getETag(){
			return strETag;
		}
		
		/**
		 * The reply's Last-Modified header, or null.
		 */
		public String getLastModified(){
			return strLastModified;
		}
	}
	
	
	/**
	 * GET of strUrl. strETag and strLastMod, when not null, go out as If-None-Match and
	 * If-Modified-Since. The body is decoded in strCharset (null: the reply's charset, else UTF-8).
	 * mpHeaders is always null here; strPostBody, when not null, is sent as a form POST instead.
	 * @param strUserAgent null for the one given to setUseragent
	 */
	public static StringHTTPResult getResultExtend(String strUrl, String strETag, String strLastMod, int intTimeout, 
			Map<String, String> mpHeaders, String strPostBody, String strCharset, String strUserAgent) throws IOException{
		
		HttpURLConnection conn = request(strUrl, intTimeout, strETag, strLastMod, strUserAgent, strPostBody, true);
		try{
			StringHTTPResult result = new StringHTTPResult();
			int intStatus = conn.getResponseCode();
			result.strETag = conn.getHeaderField("ETag");
			result.strLastModified = conn.getHeaderField("Last-Modified");
			
			if (intStatus == HttpURLConnection.HTTP_NOT_MODIFIED){
				result.bnNotChanged = true;
				return result;
			}
			
			if (strCharset == null)
				strCharset = getCharset(conn.getContentType());
			InputStream is = conn.getInputStream();
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				copyStreams(is, baos);
				result.strData = baos.toString(strCharset);
			}finally{
				try{ is.close(); } catch (Exception e) {/* Just for safety */}
			}
			return result;
		}finally{
			conn.disconnect();
		}
	}
	
	/**
	 * Body of a GET, decoded in the reply's charset (UTF-8 when it names none).
	 */
	public static String getResult(String strUrl, int intTimeout) throws IOException{
		return getResultExtend(strUrl, null, null, intTimeout, null, null, null, null).getData();
	}
	
	/**
	 * Open body stream of a GET; the caller closes it. The last two arguments are always null here.
	 */
	public static InputStream getResultInputStream(String strUrl, int intTimeout, 
			Map<String, String> mpHeaders, String strPostBody) throws IOException{
		HttpURLConnection conn = request(strUrl, intTimeout, null, null, null, null, false);
		return conn.getInputStream();
	}
	
	/**
	 * Saves the body of a GET to fleTarget. It is written to a ".part" file first, so a failed
	 * download leaves no file behind.
	 */
	public static void downloadFile(String strUrl, File fleTarget, int intTimeout) throws IOException{
		InputStream is = getResultInputStream(strUrl, intTimeout, null, null);
		// A part file of its own, moved over the target at once: a reader never meets a missing or half file.
		File flePart;
		try{
			flePart = File.createTempFile(fleTarget.getName() + ".dl", ".part", fleTarget.getAbsoluteFile().getParentFile());
		}catch (IOException e) {
			try{ is.close(); } catch (Exception e2) {/* Just for safety */}
			throw e;
		}
		boolean bnDone = false;
		try{
			OutputStream os = new FileOutputStream(flePart);
			try{
				copyStreams(is, os);
			}finally{
				os.close();
			}
			if (!flePart.renameTo(fleTarget))
				throw new IOException("Cannot move download to " + fleTarget);
			bnDone = true;
		}finally{
			try{ is.close(); } catch (Exception e) {/* Just for safety */}
			if (!bnDone)
				flePart.delete();
		}
	}
	
	/**
	 * Copies until the end of is; neither stream is closed.
	 * @return bytes copied
	 */
	public static long copyStreams(InputStream is, OutputStream os) throws IOException{
		byte[] baBuffer = new byte[8192];
		long lngTotal = 0;
		int intRead;
		while ((intRead = is.read(baBuffer)) > -1){
			os.write(baBuffer, 0, intRead);
			lngTotal += intRead;
		}
		os.flush();
		return lngTotal;
	}
	
	
	protected static String getCharset(String strContentType){
		if (strContentType != null){
			for (String strPart : strContentType.split(";")){
				strPart = strPart.trim();
				if (strPart.toLowerCase().startsWith("charset="))
					return strPart.substring(8).replace("\"", "").trim();
			}
		}
		return DEFAULT_CHARSET;
	}
	
	/**
	 * Sends the request (a form POST of strPostBody when it is not null, else a GET), following
	 * redirects, and returns the connection of the final reply.
	 * Unless bnAllowNotModified, or the status is 2xx, the connection is closed and
	 * HttpResponseException thrown.
	 */
	protected static HttpURLConnection request(String strUrl, int intTimeout, String strETag, String strLastMod,
			String strUA, String strPostBody, boolean bnAllowNotModified) throws IOException{
		
		if (strUA == null)
			strUA = strUserAgent;
		URL url = new URL(strUrl);
		
		for (int intRedirect = 0; ; intRedirect++){
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(intTimeout);
			conn.setReadTimeout(intTimeout);
			conn.setUseCaches(false);
			if (strUA != null)
				conn.setRequestProperty("User-Agent", strUA);
			if (strETag != null)
				conn.setRequestProperty("If-None-Match", strETag);
			if (strLastMod != null)
				conn.setRequestProperty("If-Modified-Since", strLastMod);
			if (strPostBody != null){
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + DEFAULT_CHARSET);
			}
			
			int intStatus;
			try{
				try{
					conn.connect();
				}catch (SocketTimeoutException e) {
					ConnectTimeoutException cte = new ConnectTimeoutException("Connect to " + url.getHost() + " timed out");
					cte.initCause(e);
					throw cte;
				}
				if (strPostBody != null){
					OutputStream os = conn.getOutputStream();
					try{
						os.write(strPostBody.getBytes(DEFAULT_CHARSET));
					}finally{
						os.close();
					}
				}
				intStatus = conn.getResponseCode();
			}catch (HttpHostConnectException e) {
				throw e;
			}catch (ConnectException e) {
				throw new HttpHostConnectException(e, new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
			}
			
			if (intStatus >= 300 && intStatus < 400 && intStatus != HttpURLConnection.HTTP_NOT_MODIFIED){
				String strLocation = conn.getHeaderField("Location");
				if (strLocation != null && intRedirect < MAX_REDIRECTS){
					conn.disconnect();
					url = new URL(url, strLocation);
					continue;
				}
			}
			
			if ((intStatus >= 200 && intStatus < 300) || 
					(bnAllowNotModified && intStatus == HttpURLConnection.HTTP_NOT_MODIFIED))
				return conn;
			
			String strReason = conn.getResponseMessage();
			conn.disconnect();
			throw new HttpResponseException(intStatus, strReason == null ? "HTTP " + intStatus : strReason);
		}
	}
	
}
