package com.evnevo.AndroidApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 影像處理器
 *
 */
public class ImageUtil {
	/**
	 * 本次服務之影像處理器單一共用機制
	 */
	public static final int MODE_GLOBAL = 0;
	/**
	 * 多個影像處理器互不影響
	 */
	public static final int MODE_PRIVATE = 1;
	/**
	 * 本次服務之影像處理器
	 */
	private static ImageUtil _globalIU = null;
	/**
	 * 模式(是否單一影像處理器)
	 */
	private int intMode = MODE_PRIVATE;
	/**
	 * 出圖後影像寬度
	 */
	private int intTargetWidth = 70;
	/**
	 * 圖出圖後影像高度
	 */
	private int intTargetHeight = 9999;
	/**
	 * 是否顯示除錯訊息，請在發行時設為 false	
	 */
	protected boolean bnDebug = false;
	/**
	 * 系統核心介面
	 */
	_AbstractResourceTaker rat;
	
	/**
	 * 初始化
	 * @param rat 系統核心介面
	 * @param intMode 本次服務之影像處理器單一共用機制
	 */
	public ImageUtil(_AbstractResourceTaker rat, int intMode){
		// The mode is stored without checking it against MODE_GLOBAL or MODE_PRIVATE.
		this.rat = rat;
		this.intMode = intMode;
	}
	/**
	 * 回傳該系統核心介面之影像處理器<br>
	 * 若為單一影像處理器，會先檢查有無影像處理器，若無則會建立，最後會回傳單一影像處理器實體
	 * @param resourceTaker 系統核心介面
	 * @return 該系統核心介面之影像處理器
	 */
	public static ImageUtil getInstance(_AbstractResourceTaker resourceTaker){
		// Only the first caller's resourceTaker is kept; later calls get the same instance
		// whatever they pass.
		if( _globalIU == null)
			_globalIU = new ImageUtil(resourceTaker, MODE_GLOBAL); 
		return _globalIU;
	}
	/**
	 * 設定出圖後影像寬度
	 * @param intWidth 出圖後影像寬度
	 */
	public void setTargetWidth(int intWidth){
		intTargetWidth = intWidth;
	}
	/**
	 * 回傳出圖後影像寬度
	 * @return 出圖後影像寬度
	 */
	public int getTargetWidth(){
		return intTargetWidth;
	}
	/**
	 * 設定出圖後影像高度
	 * @param intHeight 出圖後影像高度
	 */
	public void setTargetHeight(int intHeight){
		intTargetHeight = intHeight;
	}
	/**
	 * 回傳出圖後影像高度
	 * @return 出圖後影像高度
	 */
	public int getTargetHeight(){
		return intTargetHeight;
	}
	/**
	 * 由 File 物件取出圖像物件，並依造原本設定之大小出圖
	 * @param fleFile File 物件
	 * @return 取出之圖像物件
	 * @throws FileNotFoundException 禁止使用，會直接丟出去的 Exception
	 */
	public Drawable openDrawable(File fleFile)throws FileNotFoundException{
		return openDrawable(fleFile, intTargetWidth, intTargetHeight);
	}
	/**
	 * 由 File 物件取出圖像物件，並依造指定之大小出圖
	 * @param fleFile File 物件
	 * @param intTargetWidth 指定之圖像寬度
	 * @param intTargetHeight 指定之圖像高度
	 * @return 取出之圖像物件
	 * @throws FileNotFoundException 禁止使用，會直接丟出去的 Exception
	 */
	public Drawable openDrawable(File fleFile, int intTargetWidth, int intTargetHeight)throws FileNotFoundException{
		BitmapDrawable dwbResult = null;
		try{
			// On OutOfMemoryError the handler is called and the decode is retried once at half the
			// width and height. A second OutOfMemoryError propagates.
			dwbResult = new BitmapDrawable(openBitmap(fleFile, intTargetWidth, intTargetHeight));
		} catch (OutOfMemoryError ome){
			if(bnDebug) Log.d(this.getClass().getName(), "openDrawable: OutOfMemory on Target: " + intTargetWidth + "x" + intTargetHeight + ", retry half...");
			rat.handleOutOfMemoryError(ome); // 呼叫 OutOfMemory 處理機制
			dwbResult = new BitmapDrawable(openBitmap(fleFile, intTargetWidth/2, intTargetHeight/2)); // 以一半大小重試
		}
		return dwbResult;
	}
	/**
	 * 由 File 物件取出圖像物件，並依造預設大小出圖
	 * @param fleFile File 物件
	 * @return 取出之圖像物件
	 * @throws FileNotFoundException 禁止使用，會直接丟出去的 Exception
	 */
	public Bitmap openBitmap(File fleFile) throws FileNotFoundException{
		return openBitmap(fleFile, intTargetWidth, intTargetHeight);
	}
	/**
	 * 由 File 物件取出圖像物件，並依造指定大小出圖
	 * @param fleFile File 物件
	 * @param intTargetWidth 指定出圖寬度(縮圖時同時作為寬度與高度之下限)
	 * @param intTargetHeight 指定出圖高度
	 * @return 取出之圖像物件
	 * @throws FileNotFoundException 禁止使用，會直接丟出去的 Exception
	 */
	public Bitmap openBitmap(File fleFile, int intTargetWidth, int intTargetHeight) throws FileNotFoundException{
		/* Decode bounds of image */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// We don't want to load the whole image in memory
		// We just want to get the 'bounds'
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds, decoding only fills outWidth/outHeight and normally yields no
		// bitmap.
		Bitmap bmpCalc = null;
		InputStream isBounds = null;
		try{
			isBounds = new FileInputStream(fleFile);
			bmpCalc = BitmapFactory.decodeStream(isBounds, null, options);
		}catch (Exception ex){
			if(bnDebug) Log.d(this.getClass().getName(), "openBitmap : error", ex);
		} finally { 
			if( bmpCalc != null )
				bmpCalc.recycle();
			if( isBounds != null )
			try{
				isBounds.close();
			} catch (Exception ex){}
		}
		
		/* Decode image size */
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		// find the smart-resized image
		final int REQUIRED_WIDTH = intTargetWidth;
		// The width is the floor for both dimensions; intTargetHeight does not affect the scale.
		final int REQUIRED_HEIGHT = intTargetWidth;
		// If the bounds pass failed, outWidth is -1, the loop breaks at once and scale stays 1.
		int scale = 1;
		while (true) {
			// Halve while both halves stay at or above the floor. E.g. 1000x800 with width 70:
			// 500x400, 250x200, 125x100, then 62 < 70 stops, so scale = 8.
			if (width_tmp / 2 < REQUIRED_WIDTH || height_tmp / 2 < REQUIRED_HEIGHT) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		
		/* Decode with inSampleSize */
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		// Lets the system reclaim this bitmap's pixel memory when it needs space.
		options2.inPurgeable = true;
		// A missing file throws FileNotFoundException here, as declared; the bounds pass only
		// logged it.
		InputStream is = new FileInputStream(fleFile);
		Bitmap bmpResult = null;
		try{
			bmpResult = BitmapFactory.decodeStream(is, null, options2);
		} finally {
			try{
				is.close();
			} catch (Exception ex){}
			is = null;
		}
		
		return bmpResult;
	}
}
