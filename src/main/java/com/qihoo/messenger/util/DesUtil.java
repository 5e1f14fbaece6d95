/*
 * Encrypts a byte array with DES in CBC mode with PKCS5 padding, using the same key bytes as both
 * the key and the initialization vector; returns null for null or empty input or on any failure.
 */
package com.qihoo.messenger.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

	public static byte[] encrypt(byte[] byteArrayIn, byte[] keyBytes) {
		byte[] byteArrayOut = null;
		if (byteArrayIn != null && byteArrayIn.length > 0) {
			try {
				IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
				SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "DES");
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
				byteArrayOut = cipher.doFinal(byteArrayIn);
			} catch (Exception e) {
			}
		}
		return byteArrayOut;
	}
}
