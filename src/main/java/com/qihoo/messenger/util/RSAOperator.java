/*
 * Wraps an RSA public key and encrypts data with it using PKCS#1 v1.5 padding. The constructor
 * accepts either a complete X.509-encoded key or a bare key body, and it puts a fixed header in
 * front of the bare body before parsing. encrypt then reuses the parsed key on every call.
 */
package com.qihoo.messenger.util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAOperator {
        
	// X.509 SubjectPublicKeyInfo header prepended to a bare 140-byte RSA key
	private static final byte[] HEADER = 	{
				(byte)0x30,(byte)0x81,(byte)0x9F,(byte)0x30,(byte)0x0D,(byte)0x06,(byte)0x09,
				(byte)0x2A,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xF7,(byte)0x0D,(byte)0x01,
				(byte)0x01,(byte)0x01,(byte)0x05,(byte)0x00,(byte)0x03,(byte)0x81,(byte)0x8D,(byte)0x00}; 

	private RSAPublicKey  publicKey ;

	public RSAOperator(byte[] bytes) throws Exception{
		byte[] keyBytes ;
		// HEADER holds 22 bytes, so a 140-byte body becomes 162 bytes, the same length as the
		// complete form accepted below.
		if(bytes.length == 140){
			keyBytes = new byte[HEADER.length + bytes.length];
			for(int i=0;i<HEADER.length;i++){
				keyBytes[i] = HEADER[i];
			}
			for(int i=HEADER.length,j=0;i<keyBytes.length;i++,j++){
				keyBytes[i] = bytes[j];
			}
		}else if(bytes.length == 162){
			keyBytes = bytes;
		}else{
			throw new Exception("Invalid Buffer Length: " + bytes.length + " of Public Key");
		}
		
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
		// Malformed key bytes make generatePublic throw InvalidKeySpecException, so the
		// constructor fails and no operator is created.
		publicKey = (RSAPublicKey)keyFactory.generatePublic(x509EncodedKeySpec);

	}
	
	public byte[] encrypt(byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, 
							BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

	    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// With PKCS#1 padding the content can be at most the modulus size in bytes minus 11;
		// longer content makes doFinal throw IllegalBlockSizeException.
		return cipher.doFinal(content);
	}
}
