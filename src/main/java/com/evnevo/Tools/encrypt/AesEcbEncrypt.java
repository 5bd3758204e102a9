package com.evnevo.Tools.encrypt;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding over the UTF-8 bytes of a text, returned as standard Base64 (with "+",
 * "/" and "=" padding, no line breaks). The result is not URL-encoded: callers encode it when
 * they put it in a URL.
 */
public class AesEcbEncrypt {
	
	public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	
	protected byte[] baKey = null;
	
	public AesEcbEncrypt() {
	}
	
	/**
	 * The key must be 16, 24 or 32 bytes long (AES-128/192/256).
	 */
	public void setKey(byte[] baKey){
		this.baKey = baKey;
	}
	
	public String encrypt(String strPlain) throws ExcryptException{
		if (baKey == null)
			throw new ExcryptException("No key set");
		if (strPlain == null)
			throw new ExcryptException("Nothing to encrypt");
		try{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(baKey, "AES"));
			byte[] baEnc = cipher.doFinal(strPlain.getBytes(Charset.forName("UTF-8")));
			return Base64.getEncoder().encodeToString(baEnc);
		}catch (GeneralSecurityException e) {
			throw new ExcryptException("AES encryption failed: " + e.getMessage(), e);
		}
	}
	
}
