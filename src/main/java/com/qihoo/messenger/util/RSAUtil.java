/*
 * Lazily builds one shared RSAOperator from an embedded Base64 public key and encrypts with it,
 * returning null on any failure.
 */
package com.qihoo.messenger.util;

/**
 * 使用内置RSA公钥进行加密
 * 
 */
public class RSAUtil {

	private static RSAOperator operator = null;

	/**
	 * 使用RSA算法加密：
	 * 
	 * @param origin
	 * @return 加密结果，失败时为null
	 */
	public static byte[] encrypt(byte[] origin) {
		if (operator == null) {
			try {
				String publicKeyBase64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC79aaj3GEdtzUM1hsa9gtV6wbd"
						+ "\r" + "iZr0BApUzNpDyWgycMDcY9Gf48Kl4MRG2qi/oWrcxmHM4p9KXyHqMEzXjdJVYX3b"
						+ "\r" + "v6hVX2r8CakHTHaS3AAXPEdaLfDundI8Ru/YiJ7MI0CfWCmsYCAJvno6110qWqnk"
						+ "\r" + "JYRcVaA4oEhzPqz0cwIDAQAB";
				byte[] keyBytes = android.util.Base64.decode(publicKeyBase64, android.util.Base64.DEFAULT);
				operator = new RSAOperator(keyBytes);
			} catch (Exception ex) {
			}
		}
		byte[] encryptbytes = null;
		try{
			// If key setup failed, operator is still null and this call throws
			// NullPointerException, which is caught so that null is returned; setup is tried again
			// on the next call.
			encryptbytes = operator.encrypt(origin);
		}catch(Exception e){
		}
		return encryptbytes;

	}
}
