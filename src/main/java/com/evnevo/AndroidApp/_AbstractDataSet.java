package com.evnevo.AndroidApp;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 資料集抽象類別<br>
 * 為所有函式庫內使用之資料集之母類別，約定資料集實作資料集釋放資源之介面
 *
 */
public abstract class _AbstractDataSet implements _InterfaceFreeableData {
	/**
	 * 釋放物件時會主動執行 <code>freeMemory()</code>
	 */
	public void finalize(){
		// Runs only when the garbage collector finalizes the object, so subclasses should release
		// bitmaps explicitly as well.
		freeMemory();
	}
	/**
	 * 釋放物件手動佔用的記憶體空間(例如，Bitmap 物件)
	 */
	public void freeMemory(){
		// define what need to be free, like the bitmap(drawable) we had been set
	}
	/**
	 * 釋放 Drawable 物件手動佔用的記憶體空間(例如，Bitmap 物件)
	 * @param dw 釋放的 Drawable 物件
	 */
	protected void freeDrawableMemory(Drawable dw){
		if(dw != null){
			// Non-bitmap drawables fail the cast; the error is ignored and the callback is still
			// cleared.
			try{
				((BitmapDrawable)dw).getBitmap().recycle();
			}catch(Exception ex){}
			dw.setCallback(null); // 清除對所有相關 View 的 Callback 並取消對該 Drawable 內容的更新動作
		}
	}
	
	/**
	 * 將內容轉為整數
	 * @param strData 待轉換內容
	 * @param intDef 轉換失敗回傳之預設值
	 * @return 取得之整數
	 */
	public static int parseInt(String strData, int intDef){
		int numData = intDef;
		try{
			// Null, empty or non-numeric input returns intDef instead of throwing.
			numData = Integer.parseInt(strData);
		}catch(Exception ex){}
		return numData;
	}
	/**
	 * 將內容轉為浮點數
	 * @param strData 待轉換內容
	 * @param ftDef 轉換失敗回傳之預設值
	 * @return 取得之浮點數
	 */
	public static float parseFloat(String strData, float ftDef){
		float numData = ftDef;
		try{
			numData = Float.parseFloat(strData);
		}catch(Exception ex){}
		return numData;
	}
	/**
	 * 將內容轉為浮點數
	 * @param strData 待轉換內容
	 * @param ftDef 轉換失敗回傳之預設值
	 * @param ftPoint 取位至第幾位
	 * @return 取得之浮點數
	 */
	public static float parseFloat(String strData, float ftDef, float ftPoint){
		float numData = ftDef;
		try{
			numData = Float.parseFloat(strData);
			// Truncates toward negative infinity: "3.14159" with 100 gives 3.14, "-1.234" with 100
			// gives -1.24. With ftPoint 0 the result is NaN, not ftDef.
			numData = (float)(Math.floor(numData * ftPoint) / ftPoint);
		}catch(Exception ex){}
		return numData;
	}
	/**
	 * 將內容轉為浮點數
	 * @param strData 待轉換內容
	 * @param ftDef 轉換失敗回傳之預設值
	 * @return 取得之浮點數
	 */
	public static double parseDouble(String strData, double ftDef){
		double numData = ftDef;
		try{
			numData = Double.parseDouble(strData);
		}catch(Exception ex){}
		return numData;
	}
	/**
	 * 將內容轉為布林值<br>
	 * 約定內容為 "T" 時為 true，其他內容為 false；內容為 null 時回傳預設值
	 * @param strData 待轉換內容
	 * @param bnDef 轉換失敗回傳之預設值
	 * @return 取得之布林值
	 */
	public static boolean parseBool(String strData, boolean bnDef){
		boolean numData = bnDef;
		try{
			// Only exactly "T" is true ("t" and "true" give false); null throws, is caught and
			// returns bnDef.
			numData = strData.equals("T");
		}catch(Exception ex){}
		return numData;
	}
}
