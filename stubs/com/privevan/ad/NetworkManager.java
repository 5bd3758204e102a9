// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): plain HTTP GETs for the ABNP info and banner images.
package com.privevan.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkManager {
	private static final int TIMEOUT = 15000;

	/** Opens a GET; null unless the answer is 200. The caller closes the connection. */
	private static HttpURLConnection open(String strURL) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Configure.Error("HTTP " + conn.getResponseCode() + " from " + strURL);
			conn.disconnect();
			return null;
		}
		return conn;
	}

	/**
	 * Fetches the URL as UTF-8 text on a background thread, then calls onPostExecute on the main
	 * thread with the body, or null on any failure. Nothing is called after cancel().
	 */
	static class GetInfo {
		private String strURL;
		private volatile boolean bnCancelled = false;

		public void setURL(String url) {
			strURL = url;
		}

		public void excute() {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final String result = fetch();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (!bnCancelled) {
								onPostExecute(result);
							}
						}
					});
				}
			}, "Amaze-GetInfo");
			thread.setDaemon(true);
			thread.start();
		}

		private String fetch() {
			HttpURLConnection conn = null;
			try {
				conn = open(strURL);
				if (conn == null) {
					return null;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				is.close();
				return new String(bos.toByteArray(), "UTF-8");
			} catch (Exception e) {
				Configure.Error("GetInfo failed: " + e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		public void cancel() {
			bnCancelled = true;
		}

		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Fetches a Bitmap on the thread that runs it, then calls onPostExecute on the main thread with
	 * the Bitmap, or null on any failure.
	 */
	static class GetImage implements Runnable {
		private String strURL;

		public void setURL(String url) {
			strURL = url;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			try {
				conn = open(strURL);
				if (conn != null) {
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch (Exception e) {
				Configure.Error("GetImage failed: " + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			final Bitmap result = bitmap;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
				}
			});
		}

		protected void onPostExecute(Bitmap result) {
		}
	}
}
