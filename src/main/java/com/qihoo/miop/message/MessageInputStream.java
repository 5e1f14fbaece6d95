/*
 * Reads framed messages one at a time from a stream and parses each into a Message tagged with the
 * type given to the constructor. It reads the 8-byte frame header and then the whole body. It then
 * splits the header text into key-value lines and walks the data section as key, length and
 * payload entries.
 */
package com.qihoo.miop.message;

import com.qihoo.messenger.util.FormatUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class MessageInputStream {

	private DataInputStream input;
	private short type;
	
	public MessageInputStream(InputStream input,short type){
		this.input = new DataInputStream(input);
		this.type = type;
	}
	
	public Message read() throws IOException{
	    byte[] header = new byte[8];
		input.readFully(header);
		short reserved = FormatUtil.readShort(header, 0);
		short headerLength = FormatUtil.readShort(header, 2);
		int dataLength = FormatUtil.readInt(header, 4);
		// The first short must be zero and the header plus data must total at most 100 MiB
		// (104857600 bytes); otherwise the stream is closed and the read fails.
		if(reserved!=0||headerLength+dataLength>100*1024*1024){
			input.close();
			throw new IOException("Unexpected messages received from server.");
		}
	    Message responseMessage = new Message(type);
		if(headerLength+dataLength>0){
			byte[] body = new byte[headerLength+dataLength];
			input.readFully(body);
			if(headerLength>0){
				String[] headerLines = new String(body, 0, headerLength, Charset.defaultCharset().name()).split("\n");
				for(int i=0;i<headerLines.length;i++){
					// Splits at the first colon only, so values may contain colons, while a line
					// with no colon throws ArrayIndexOutOfBoundsException.
					String[] keyValue = headerLines[i].split(":", 2);
					responseMessage.putHeader(keyValue[0], keyValue[1]);
				}
			}
			if(dataLength>0){
				int loopIndex = headerLength;
				while(loopIndex<headerLength+dataLength){
					long key = FormatUtil.readLong(body, loopIndex);
					loopIndex+=8;
					int valueLength = FormatUtil.readInt(body, loopIndex);
					loopIndex = loopIndex+4;
					byte[] value = new byte[valueLength];
					if(valueLength>0){
						for(int i=0;i<value.length;i++){
							value[i] = body[loopIndex + i];
						}
					}
					loopIndex+=valueLength;
					responseMessage.addData(new MessageData(key, value));
				}
			}
		}
		return responseMessage;
	}
	
}
