/*
 * One keyed entry of a message body, encoded as an 8-byte big-endian key, a 4-byte payload length
 * and then the payload, which is 12 bytes plus the payload; a 5-byte payload encodes to 17 bytes.
 */
package com.qihoo.miop.message;

import com.qihoo.messenger.util.FormatUtil;

public class MessageData {
	
	private long key;
	
	private byte[] payload;
	
	public MessageData(long key,byte[] payload){
		this.key = key;
		this.payload = payload;
	}
	
	public String getText(){
		// Decodes the payload with the platform default charset.
		return new String(payload);
	}
	
	public byte[] toBytes() {
		byte[] keyBytes = FormatUtil.longToBytes(key);
		byte[] payloadLengthBytes = FormatUtil.intToBytes(payload.length);
		byte[] bytes = new byte[12+payload.length];
		for(int i=0;i<keyBytes.length;i++){
			bytes[8-keyBytes.length+i] = keyBytes[i];
		}
		int insertIndex = 8;
		for(int i=0;i<4;i++){
			bytes[insertIndex+i]=payloadLengthBytes[i];
		}
		insertIndex+=4;
		for(int i=0;i<payload.length;i++){
			bytes[insertIndex+i]=payload[i];
		}
		insertIndex+=payload.length;
		return bytes;
	}

}
