/*
 * Converts between big-endian byte sequences and Java short, int and long values, the byte order
 * the message framing code uses; each reader copies a fixed-width slice into a scratch buffer and
 * decodes it.
 */
package com.qihoo.messenger.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FormatUtil {

	public static short readShort(byte[] buffer, int offset) {
		int size = 2;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < size; i++) {
			// Throws ArrayIndexOutOfBoundsException when fewer than size bytes remain after
			// offset, because nothing checks the bounds first.
			buf.put(buffer[offset + i]);
		}
		return buf.getShort(0);
	}

	public static long readLong(byte[] buffer, int offset) {
		int size = 8;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < size; i++) {
			buf.put(buffer[offset + i]);
		}
		return buf.getLong(0);
	}

	public static int readInt(byte[] buffer, int offset) {
		int size = 4;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < size; i++) {
			buf.put(buffer[offset + i]);
		}
		return buf.getInt(0);
	}
	
	public static byte[] shortToBytes(short value) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(value);
        // flip only moves the buffer position, and array() still returns the whole backing array;
        // for example, 258 gives {0x01, 0x02}.
        buffer.flip();
        return buffer.array();
	}
	
	public static byte[] intToBytes(int value)   
	{   
	    ByteBuffer buffer = ByteBuffer.allocate(4);
	    buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        buffer.flip();
        return buffer.array();
	}
	
	public static byte[] longToBytes(long value)   
	{   
	    ByteBuffer buffer = ByteBuffer.allocate(8);
	    buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(value);
        buffer.flip();
        return buffer.array();
	}
}
