package com.evnevo.AndroidApp;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * 資源與快取管理
 *
 */

public class CacheUtil {
	/**
	 * Log 訊息識別之名稱
	 */
	private static final String LOGGERNAME = "CacheUtil";
	/**
	 * HTTP 通訊逾時時間
	 */
	private int HTTP_TIMEOUT = 30000;
	/**
	 * Cache 空間上限
	 */
	private long MAXFILESIZE = 2*1024*1000;
	/**
	 * Cache 保留天數 <br> 
	 * 若根據保留天數發現所占空間超過 Cache 空間上限，即使未超過天數也會被移除
	 */
	private int MAXDAYLEFT = 5; 
	
	/**
	 * 是否顯示除錯訊息，請在發行時設為 false
	 */
	protected boolean bnDebug = false; 
	
	/**
	 * 外部儲存空間的根目錄
	 */
	protected File fleSDPath;
	/**
	 * 資源暫存檔所在的絕對路徑
	 */
	protected File fleCachePath;
	
	/**
	 * 系統核心介面
	 */
	_AbstractResourceTaker rat;
	
	/**
	 * 初始化
	 * @param rat 系統核心介面
	 * @param strCachePath 資源暫存檔所在的路徑(相對於外部儲存空間)
	 */
	public CacheUtil(_AbstractResourceTaker rat, String strCachePath){
		// Cache root is "<external storage>/<strCachePath>"; "cache" and "/cache" both give
		// "<sd>/cache" because a slash is added only when missing.
		this.rat = rat;
		fleSDPath = Environment.getExternalStorageDirectory();
		fleCachePath = new File(fleSDPath.getAbsolutePath() +
				(strCachePath.startsWith("/") ? "" : "/" ) + strCachePath);
		if(bnDebug) Log.d(LOGGERNAME, "fleCachePath: "+ fleCachePath.getAbsoluteFile());
		// mkdirs failure is not checked; later reads then simply find no file.
		if( !fleCachePath.exists()) fleCachePath.mkdirs();
		// Every construction prunes the cache directory before first use.
		clearOutdatedContent();
	}
	/**
	 * 由來源網址取得資源暫存檔名稱
	 * @param strUrl 來源網址
	 * @return 對應的資源暫存檔名稱
	 */
	public String url2KeyFile(String strUrl){
		// Cache names are "cached_" + the URL's hashCode + the original extension + ".tmp".
		String strExt = null;
		if(strUrl.lastIndexOf(".") > 0 && strUrl.lastIndexOf(".") > strUrl.lastIndexOf("/")) {
			strExt = strUrl.substring(strUrl.lastIndexOf(".") + 1);
			// Query strings are stripped from the extension: ".../x.png?v=2" gives "png", so the
			// name is "cached_<hash>.png.tmp".
			if( strExt.indexOf("?")>0){
				strExt = strExt.substring(0, strExt.indexOf("?"));
			}
		}
		return "cached_" + strUrl.hashCode() + (strExt!= null ? "." + strExt : "") + ".tmp";
	}
	/**
	 * 取得資源暫存檔對應的 File 物件
	 * @param strCacheURL 來源網址
	 * @return 對應的 File 物件(不管該檔案存不存在)
	 */
	protected File getFileIntl(String strCacheURL){
		// Directory is recreated on every lookup so the returned path always has a parent to write
		// into.
		if( !fleCachePath.exists()) fleCachePath.mkdirs();
		String strCacheKeyFile = url2KeyFile(strCacheURL);
		File	fleTargetFile = new File(fleCachePath.getAbsolutePath() + "/" + strCacheKeyFile);
		return fleTargetFile;
	}
	/**
	 * 判斷資源是否存在，若存在回傳其對應的 File 物件
	 * @param strCacheURL 來源網址
	 * @return 若資源存在，回傳其對應的 File 物件，否則回傳 null
	 */
	public File getFile(String strCacheURL){
		File	fleTargetFile = getFileIntl(strCacheURL);
		return (fleTargetFile.exists() && fleTargetFile.isFile()) ? fleTargetFile : null;
	}
	/**
	 * 判斷資源是否存在，若存在回傳其對應的 File 物件
	 * @param strCacheURL 來源網址
	 * @return 若資源存在，回傳其對應的 File 物件，否則回傳 null
	 */
	protected File getFileQuiet(String strCacheURL){
		File	fleTargetFile = getFileIntl(strCacheURL);
		return (fleTargetFile.exists() && fleTargetFile.isFile()) ? fleTargetFile : null;
	}
	/**
	 * 判斷資源是否存在，若存在回傳其對應的 InputStream 物件
	 * @param strCacheURL 來源網址
	 * @return 若資源存在，回傳其對應的 InputStream 物件，否則回傳 null
	 */
	public InputStream getFileIS(String strCacheURL){
		InputStream resultInputStream = null;
		File	fleTargetFile = getFileIntl(strCacheURL);
		try {
			if( fleTargetFile.exists() && fleTargetFile.isFile()){
				resultInputStream = new FileInputStream(fleTargetFile);
			}
		} catch (FileNotFoundException e) {
			if(bnDebug) Log.d(LOGGERNAME, "Unexpcected exception!!!", e);
		}
		return resultInputStream;
	}
	/**
	 * 判斷資源是否存在，若存在回傳其對應的 InputStream 物件
	 * @param strCacheURL 來源網址
	 * @return 若資源存在，回傳其對應的 InputStream 物件，否則回傳 null
	 */
	protected InputStream getFileISQuiet(String strCacheURL){
		InputStream resultInputStream = null;
		File	fleTargetFile = getFileIntl(strCacheURL);
		try {
			if( fleTargetFile.exists() && fleTargetFile.isFile()){
				resultInputStream = new FileInputStream(fleTargetFile);
			}
		} catch (FileNotFoundException e) {
			if(bnDebug) Log.d(LOGGERNAME, "FileNotFoundException!!!", e);
		}
		return resultInputStream;
	}
	/**
	 * 建立資源暫存檔，來源資料來自外部串流，回傳資源暫存檔之 InputStream<br>
	 * 若原本已有暫存檔，會將其移除並直接回傳傳入之串流
	 * @param strCacheURL 來源網址
	 * @param	inputStream 已開啟的資源串流
	 * @return 資源暫存檔對應的 InputStream 物件
	 * @throws IOException 禁止使用，會直接丟出去的 Exception
	 */
	public InputStream buildFileCacheIS(String strCacheURL, InputStream inputStream) throws IOException{ // 重新打包資料到暫存檔
		InputStream resultInputStream = null;
		File	fleTargetFile = getFileIntl(strCacheURL);
		try {
			// If an old cache file exists and is deleted, the caller's stream is returned as-is
			// and nothing is written. Only the next call, finding no file, writes a new copy.
			if( fleTargetFile.exists() && fleTargetFile.delete()){ // try remove previous cached contents
				fleTargetFile.deleteOnExit();
				resultInputStream = inputStream;
			} else {
				// Reached when no file exists or delete failed; FileOutputStream then overwrites
				// the old contents.
				OutputStream os = new FileOutputStream(fleTargetFile);
				try {
					NetUtil.copyStreams(inputStream, os);
					try{
						// The source stream is closed here only after a successful copy; if the
						// copy throws, closing it is left to the caller.
						inputStream.close();
					} catch (Exception ex){}
				} finally {
					try{
						os.close();
					} catch (Exception ex){}
				}
				// Returns a fresh stream over the written file, or null if it is gone by now.
				resultInputStream = getFileISQuiet(strCacheURL);
			}
		} catch (IOException e) {
			if(bnDebug) Log.d(LOGGERNAME, "Unexpcected exception!!!", e);
			throw e;
		}
		return resultInputStream;
	}
	/**
	 * 建立資源暫存檔，來源網址在指定之處，回傳與此資源暫存檔對應之 InputStream<br>
	 * 若原本已有暫存檔，會將其移除並直接回傳網路串流
	 * @param strCacheURL 來源網址
	 * @return 資源暫存檔對應的 InputStream 物件
	 * @throws IOException 禁止使用，會直接丟出去的 Exception
	 */
	public InputStream buildFileCacheIS(String strCacheURL) throws IOException{ // 下載並重新打包資料到暫存檔
		InputStream resultInputStream = null;
		File	fleTargetFile = getFileIntl(strCacheURL);
		try {
			if( fleTargetFile.exists() && fleTargetFile.delete()){ // try remove previous cached contents
				fleTargetFile.deleteOnExit();
				// Same toggle as above: an existing file is removed and the network stream is
				// returned directly, uncached.
				resultInputStream = NetUtil.getResultInputStream(strCacheURL, HTTP_TIMEOUT, null, null);
			} else {
				NetUtil.downloadFile(strCacheURL, fleTargetFile, HTTP_TIMEOUT);
				resultInputStream = getFileISQuiet(strCacheURL);
			}
		} catch (IOException e) {
			if(bnDebug) Log.d(LOGGERNAME, "Unexpcected exception!!!", e);
			throw e;
		}
		return resultInputStream;
	}
	/**
	 * 建立資源暫存檔，來源網址在指定之處，回傳此資源暫存檔之 File 物件
	 * @param strCacheURL 來源網址
	 * @return 指定之處，回傳此資源暫存檔之 File 物件
	 * @throws IOException 禁止使用，會直接丟出去的 Exception
	 */
	public File buildFileCache(String strCacheURL) throws IOException{
		File	fleTargetFile = getFileIntl(strCacheURL);
		try {
			// An existing (outdated) file is replaced by a fresh download.
			NetUtil.downloadFile(strCacheURL, fleTargetFile, HTTP_TIMEOUT);
		} catch (IOException e) {
			if(bnDebug) Log.d(LOGGERNAME, "Unexpcected exception!!!", e);
			throw e;
		}
		return fleTargetFile;
	}
	/**
	 * 下載圖片並回傳其對應之 Drawable 物件
	 * @param strUrl 來源網址
	 * @param imageUtil 影像處理器
	 * @return 下載之圖片對應之 Drawable 物件
	 * @throws IllegalStateException 禁止使用，會直接丟出去的 Exception
	 * @throws IOException 禁止使用，會直接丟出去的 Exception
	 */
	public Drawable downloadImage(String strUrl, ImageUtil imageUtil) throws IllegalStateException, IOException {
		File fle = getFile(strUrl);
		if( fle == null)
			fle = buildFileCache(strUrl);
		// Decoding uses imageUtil's current target size.
		return imageUtil.openDrawable(fle);
	}
	/**
	 * 回傳快取之圖片對應之 Drawable 物件<br>
	 * 若快取中沒有，不會到網路下載
	 * @param strUrl 來源網址
	 * @param imageUtil 影像處理器
	 * @return 快取之圖片對應之 Drawable 物件
	 * @throws IllegalStateException 禁止使用，會直接丟出去的 Exception
	 * @throws IOException 禁止使用，會直接丟出去的 Exception
	 */
	public Drawable getDrawableImage(String strUrl, ImageUtil imageUtil) throws IllegalStateException, IOException {
		Drawable dwbResult = null;
		File fle = getFile(strUrl);
		if( fle != null)
			dwbResult = imageUtil.openDrawable(fle);
		return dwbResult;
	}
	/**
	 * 清除過期資源暫存檔
	 * 清除之依據為快取保留的天數與暫存檔的總占用空間超過上限
	 */
	public void clearOutdatedContent() {
		// Files last modified before the cutoff are deleted; the size of the rest is summed.
		Calendar dtOutdate = Calendar.getInstance();
		int intDayLeft = MAXDAYLEFT;
		long intTotalFileSize = 0;
		File[] fleTmpFiles = fleCachePath.listFiles();
		if(fleTmpFiles != null && fleTmpFiles.length > 0){
			// Seeding the total at the limit forces at least one pass.
			intTotalFileSize = MAXFILESIZE;
			// Stops once the kept files total under MAXFILESIZE (2*1024*1000 = 2,048,000 bytes) or
			// after at most MAXDAYLEFT (5) passes.
			while(intTotalFileSize >= MAXFILESIZE && intDayLeft > 0){
				intTotalFileSize = 0;
				// The cutoff is taken from now on each pass, so it moves one day closer as
				// intDayLeft shrinks.
				dtOutdate = Calendar.getInstance();
				dtOutdate.add(Calendar.DATE, 0 - intDayLeft);
				fleTmpFiles = fleCachePath.listFiles();
				for(int itr = 0; itr < fleTmpFiles.length; itr++){
					File fleTmpFile = fleTmpFiles[itr];
					if(fleTmpFile.lastModified() < dtOutdate.getTime().getTime()){
						try{
							if( bnDebug) Log.d(LOGGERNAME, "Removing file: " + fleTmpFile.getName());
							fleTmpFile.delete();
						} catch(Exception ex){}
					} else {
						intTotalFileSize += fleTmpFile.length();
					}
				}
				intDayLeft--;
				if(intTotalFileSize >= MAXFILESIZE && bnDebug) Log.d(LOGGERNAME, "Still over file size (" + intTotalFileSize + ") limit, try to remove more");
			}
		}
		// Integer division: 2,048,000 bytes shows as 1 MB.
		if( bnDebug) Log.d(LOGGERNAME, "File size using: " + (intTotalFileSize / 1024 / 1024) + "MB for " + (fleCachePath.listFiles() != null ? fleCachePath.listFiles().length : 0) + " files");
	}
}
