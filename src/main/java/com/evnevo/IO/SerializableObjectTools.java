package com.evnevo.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialized objects as files named key + ext in one directory.
 */
public class SerializableObjectTools {
	
	protected String strDir;
	protected String strExt;
	
	/**
	 * @param strDir directory, ending with "/"
	 * @param strExt file name suffix, e.g. ".obj"
	 */
	public SerializableObjectTools(String strDir, String strExt) {
		this.strDir = strDir;
		this.strExt = strExt;
	}
	
	public String getExt(){
		return strExt;
	}
	
	protected File getFile(String strKey){
		return new File(strDir + strKey + strExt);
	}
	
	/**
	 * The stored object, or null when there is none or it cannot be read (e.g. its class changed).
	 */
	public Object getObjectQuiet(String strKey){
		File fle = getFile(strKey);
		if (!fle.isFile())
			return null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(fle);
			ois = new ObjectInputStream(new BufferedInputStream(fis));
			return ois.readObject();
		}catch (Exception e) {
			return null;
		}finally{
			try{ ois.close(); } catch (Exception e) {/* Just for safety */}
			try{ if (fis != null) fis.close(); } catch (Exception e) {/* Just for safety */}
		}
	}
	
	/**
	 * Stores obj under strKey, creating the directory if needed; null removes the stored object.
	 * The file is replaced only once the new one is completely written.
	 */
	public void saveObject(Object obj, String strKey) throws IOException{
		File fle = getFile(strKey);
		if (obj == null){
			fle.delete();
			return;
		}
		File fleDir = fle.getParentFile();
		if (fleDir != null && !fleDir.isDirectory() && !fleDir.mkdirs())
			throw new IOException("Cannot create directory " + fleDir);
		
		File fleTmp = new File(fle.getAbsolutePath() + ".tmp");
		boolean bnDone = false;
		try{
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fleTmp)));
			try{
				oos.writeObject(obj);
			}finally{
				oos.close();
			}
			fle.delete();
			if (!fleTmp.renameTo(fle))
				throw new IOException("Cannot write " + fle);
			bnDone = true;
		}finally{
			if (!bnDone)
				fleTmp.delete();
		}
	}
	
}
