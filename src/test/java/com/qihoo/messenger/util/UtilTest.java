/*
 * Unit tests for the messenger's crypto, hashing, HTTP and byte-order helpers, each checked
 * against an independent reference. DES is checked with JCE decryption, MD5 with a fixed digest,
 * httpGet with a local JDK HttpServer, and FormatUtil with a round trip through one shared buffer.
 */
package com.qihoo.messenger.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class UtilTest {

	@Test
	public void rsaEncryptsToOneKeyBlockDifferentEachTime() {
		byte[] first = RSAUtil.encrypt("secret".getBytes());
		byte[] second = RSAUtil.encrypt("secret".getBytes());
		// 128 bytes is one block of a 1024-bit RSA key. Two encryptions of the same input
		// differing shows the padding is randomised.
		assertEquals(128, first.length);
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void desEncryptsWhatDesCbcDecrypts() throws Exception {
		byte[] key = "8bytekey".getBytes();
		byte[] encrypted = DesUtil.encrypt("hello world".getBytes(), key);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
		// "hello world" is 11 bytes, which padding brings up to two 8-byte DES blocks, so 16.
		assertEquals(16, encrypted.length);
		assertEquals("hello world", new String(cipher.doFinal(encrypted)));
	}

	@Test
	public void md5IsLowercaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
	}

	@Test
	public void httpGetReturnsTheBody() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "first\nsecond".getBytes();
			if (!"GET".equals(exchange.getRequestMethod())) {
				// Any method other than GET gets 501 with no body, so the test fails unless
				// httpGet sends a GET.
				exchange.sendResponseHeaders(501, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The body has no trailing newline, yet the result ends with one: httpGet returns the
			// body line by line, each line followed by "\n".
			assertEquals("first\nsecond\n", HttpClient.httpGet("http://localhost:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void formatUtilRoundTripsBigEndian() {
		// Offsets start at 1 so every read is checked away from index 0. The short, int and long
		// fill bytes 1–2, 3–6 and 7–14.
		byte[] buffer = new byte[15];
		System.arraycopy(FormatUtil.shortToBytes((short) -2), 0, buffer, 1, 2);
		System.arraycopy(FormatUtil.intToBytes(0x01020304), 0, buffer, 3, 4);
		System.arraycopy(FormatUtil.longToBytes(-5000000000L), 0, buffer, 7, 8);
		assertEquals(-2, FormatUtil.readShort(buffer, 1));
		assertEquals(0x01020304, FormatUtil.readInt(buffer, 3));
		assertEquals(-5000000000L, FormatUtil.readLong(buffer, 7));
		// Bytes 1, 2, 3, 4 in that order show the int is written most significant byte first.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(buffer, 3, 7));
	}
}
