/*
 * Queues log entries as one URL-encoded query string in SharedPreferences and uploads them
 * AES-encrypted to a configured endpoint. Each logItem call appends on its own thread, locking the
 * preferences object. Once the item count or string length passes a limit, it starts another
 * thread that runs submitLog. submitLog sends the whole buffer and clears it on success, but keeps
 * it after a failure unless it has grown past the hard-drop size.
 */
package com.evnevo.AndroidApp.Logging;

import android.content.SharedPreferences;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.encrypt.AesEcbEncrypt;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class LogTool {

	public static final String TAG = "LogTool";
	public static final boolean ISDEBUG = false;
	
	public static final String PREF_PARAM = "logtool_param";
	public static final String PREF_PARAMINDEX = "logtool_paramindex";

	public static final int BUFFERITEMLIMIT = 25; // submit once more than 25 logs are queued
	public static final int BUFFERSIZELIMIT = 8 * 1024; // 8KB
	public static final int BUFFERSIZELIMIT_HARDDROP = 16 * 1024; // 16KB, hard drop > 16KB
	
	/**
	 * Used only inside the sharePref lock within this class, so calls to this formatter are
	 * serialized.
	 */
	protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	protected _AbstractResourceTaker rt = null;
	protected SharedPreferences sharePref = null;
	protected String strAPI = null;
	protected String strAppId = null;
	protected String strEncKey = null;
	
	/**
	 * Set while submitLog holds the lock; logItem skips starting another submission while it is
	 * true.
	 */
	protected boolean bnSubmitting = false;
	/**
	 * Mirror the last known buffer length and item count for the getters; both are reset to zero
	 * after a successful upload.
	 */
	protected int intSize = 0;
	protected int intParams = 0;
	
	public LogTool(_AbstractResourceTaker rat, SharedPreferences sp, String strAPI, String strAppId, String strEncKey){
		this.rt = rat;
		this.sharePref = sp;
		this.strAPI = strAPI;
		this.strAppId = strAppId;
		this.strEncKey = strEncKey;
	}
	
	public void logItem(final String strCatId, final String strItem){
		logItem(strCatId, strItem, new Date());
	}
	
	public void logItem(final String strCatId, final String strItem, final Date date){
		
		(new Thread(){
			
			@Override
			public void run() {
				
				int intParams = 0;
				int intSize = 0;
				
				// prepare item
				synchronized(sharePref){
					String strParam = sharePref.getString(PREF_PARAM, "");
					// Indexes are one-based. On an empty buffer the stored index 0 becomes 1, no
					// leading "&" is added, and the result reads "cat1=...&item1=...&period1=...".
					intParams = sharePref.getInt(PREF_PARAMINDEX, 0) + 1;
					
					if (intParams > 1){
						strParam += "&";
					}
					strParam += "cat" + intParams + "=" + URLEncoder.encode(strCatId);
					strParam += "&item" + intParams + "=" + URLEncoder.encode(strItem);
					strParam += "&period" + intParams + "=" + sdf.format(date);
					intSize = strParam.length();
					
					SharedPreferences.Editor ed = sharePref.edit();
					ed.putString(PREF_PARAM, strParam);
					ed.putInt(PREF_PARAMINDEX, intParams);
					ed.commit();
				}
				
				LogTool.this.intSize = intSize;
				LogTool.this.intParams = intParams;
				
				//submit
				if (bnSubmitting == false){
					// Upload starts on the 26th queued item, or once the string exceeds 8192
					// characters.
					if (intParams > BUFFERITEMLIMIT || intSize > BUFFERSIZELIMIT){
						
						// submit in the thread
						(new Thread(){
							public void run(){
								submitLog();
							}
						}).start();
						
					}
				}
				
			}

		}).start();
	}

	public int getCurrentQueueItemCount() {
		return intParams;
	}

	public int getCurrentQueueItemSize() {
		return intSize;
	}
	
	public int getMaxItemCount(){
		return BUFFERITEMLIMIT;
	}

	public int getMaxItemSize(){
		return BUFFERSIZELIMIT;
	}

	public void submitLog() {
		
		if (bnSubmitting == false){
			synchronized (sharePref) {
				int intBufferSize = 0;
				try {
					bnSubmitting = true;
					String strParam = sharePref.getString(PREF_PARAM, "");
					int intParams = sharePref.getInt(PREF_PARAMINDEX, 0);
					
					intBufferSize = strParam.length();
						
					// With no queued items nothing is sent and the flag is simply reset in
					// finally.
					if (intParams > 0) {
						
						AesEcbEncrypt enc = new AesEcbEncrypt();
						enc.setKey(strEncKey.getBytes());
						
						StringBuffer strUrl = new StringBuffer(strAPI);
						
						// startParameter picks "?" or "&" so appid joins the endpoint URL
						// correctly.
						strUrl.append(startParameter(strAPI));
						strUrl.append("appid="+URLEncoder.encode(strAppId));
						// The encrypted plaintext is "items=N&" plus the buffer plus the resource
						// taker's common parameters. It is then URL-encoded as a single value.
						strUrl.append("&encryptedlog="+URLEncoder.encode(enc.encrypt("items="+intParams+"&"+strParam+"&"+rt.getCommonParameter())));
						
						NetUtil.getResult(strUrl.toString(), 10000);
						
						// The buffer is cleared only after getResult returns without throwing, so
						// a failed upload leaves the entries for the next attempt.
						SharedPreferences.Editor ed = sharePref.edit();
						ed.putString(PREF_PARAM, "");
						ed.putInt(PREF_PARAMINDEX, 0);
						ed.commit();
						
						this.intParams = 0;
						this.intSize = 0;
						
					}
				} catch (IllegalStateException e) {
					// After a failure the buffer is kept for a retry, unless it is longer than
					// 16384 characters, in which case it is discarded.
					if (intBufferSize > BUFFERSIZELIMIT_HARDDROP){
						SharedPreferences.Editor ed = sharePref.edit();
						ed.putString(PREF_PARAM, "");
						ed.putInt(PREF_PARAMINDEX, 0);
						ed.commit();
					}
				} catch (ClientProtocolException e) {
					if (intBufferSize > BUFFERSIZELIMIT_HARDDROP){
						SharedPreferences.Editor ed = sharePref.edit();
						ed.putString(PREF_PARAM, "");
						ed.putInt(PREF_PARAMINDEX, 0);
						ed.commit();
					}
				} catch (IOException e) {
					if (intBufferSize > BUFFERSIZELIMIT_HARDDROP){
						SharedPreferences.Editor ed = sharePref.edit();
						ed.putString(PREF_PARAM, "");
						ed.putInt(PREF_PARAMINDEX, 0);
						ed.commit();
					}
				} catch (ExcryptException e) {
					if (intBufferSize > BUFFERSIZELIMIT_HARDDROP){
						SharedPreferences.Editor ed = sharePref.edit();
						ed.putString(PREF_PARAM, "");
						ed.putInt(PREF_PARAMINDEX, 0);
						ed.commit();
					}
				} finally {
					// Always cleared, so a thrown exception cannot block later submissions.
					bnSubmitting = false;
				}
			}
		}
	}

	
	protected String startParameter(String urlBase){
		if (urlBase.indexOf("?") > 0){
			return "&";
		} else {
			return "?";
		}
	}
	
}
