/*
 * Hashes a string with MD5 and renders the 16 digest bytes as 32 hex characters.
 */
package com.qihoo.messenger.util;

import java.security.MessageDigest;

public class MD5Util {
	/**
	 * 计算String的MD5，返回小写十六进制字符串，失败时返回null
	 * 
	 * @param string
	 * @return
	 */
	public static String md5(String string){
		String md5Value = null;
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			byte[] md5Byte = md5.digest();
			StringBuffer md5Sb = new StringBuffer("");
			for (int i = 0; i < md5Byte.length; i++) {
				int md5Bi = md5Byte[i];
				// Maps a signed byte into 0..255 and pads it to two digits, so -1 becomes 255,
				// giving "ff", and 10 gives "0a".
				if (md5Bi < 0)
					md5Bi += 256;
				if (md5Bi < 16)
					md5Sb.append("0");
				md5Sb.append(Integer.toHexString(md5Bi));
			}
			md5Value = md5Sb.toString();
		}catch (Exception e) {
		}
		return md5Value;
	}

}
