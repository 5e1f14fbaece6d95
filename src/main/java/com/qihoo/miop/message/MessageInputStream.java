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
		short vresove = FormatUtil.readShort(header, 0);
		short headerLength = FormatUtil.readShort(header, 2);
		int dataLength = FormatUtil.readInt(header, 4);
		if(vresove!=0||headerLength+dataLength>100*1024*1024){
			input.close();
			throw new IOException("Unexpected messages received from server.");
		}
	    Message responseMessage = new Message(type);
		if(headerLength+dataLength>0){
			byte[] headerValues = new byte[headerLength+dataLength];
			input.readFully(headerValues);
			if(headerLength>0){
				String[] headerString = new String(headerValues, 0, headerLength, Charset.defaultCharset().name()).split("\n");
				for(int i=0;i<headerString.length;i++){
					String[] map = headerString[i].split(":", 2);
					responseMessage.putHeader(map[0], map[1]);
				}
			}
			if(dataLength>0){
				int loopIndex = headerLength;
				while(loopIndex<headerLength+dataLength){
					long key = FormatUtil.readLong(headerValues, loopIndex);
					loopIndex+=8;
					int valueLength = FormatUtil.readInt(headerValues, loopIndex);
					loopIndex = loopIndex+4;
					byte[] value = new byte[valueLength];
					if(valueLength>0){
						for(int i=0;i<value.length;i++){
							value[i] = headerValues[loopIndex + i];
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
