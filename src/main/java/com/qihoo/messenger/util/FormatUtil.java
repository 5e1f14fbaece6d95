package com.qihoo.messenger.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FormatUtil {

	public static short readShort(byte[] buffer, int StartBit) {
		int int_bit = 2;
		byte b[] = new byte[int_bit];
		ByteBuffer buf = ByteBuffer.allocate(int_bit);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < int_bit; i++) {
			b[i] = buffer[StartBit + i];
			buf.put(b[i]);
		}
		return buf.getShort(0);
	}

	public static long readLong(byte[] buffer, int StartBit) {
		int int_bit = 8;
		byte b[] = new byte[int_bit];
		ByteBuffer buf = ByteBuffer.allocate(int_bit);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < int_bit; i++) {
			b[i] = buffer[StartBit + i];
			buf.put(b[i]);
		}
		return buf.getLong(0);
	}

	public static int readInt(byte[] buffer, int StartBit) {
		int int_bit = 4;
		byte b[] = new byte[int_bit];
		ByteBuffer buf = ByteBuffer.allocate(int_bit);
		buf.order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < int_bit; i++) {
			b[i] = buffer[StartBit + i];
			buf.put(b[i]);
		}
		return buf.getInt(0);
	}
	
	public static byte[] shortToBytes(short value) {
		byte[] bytes = null;
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(value);
        buffer.flip();
        bytes = buffer.array();
        return bytes;
	}
	
	public static byte[] intToBytes(int value)   
	{   
	    byte[] bytes = null;
	    ByteBuffer buffer = ByteBuffer.allocate(4);
	    buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        buffer.flip();
        bytes = buffer.array();
        return bytes;
	}
	
	public static byte[] longToBytes(long value)   
	{   
	    byte[] bytes = null;
	    ByteBuffer buffer = ByteBuffer.allocate(8);
	    buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(value);
        buffer.flip();
        bytes = buffer.array();
        return bytes;
	}
}
