/*
 * Frames a message for sending and holds a message parsed from the wire. toBytes writes a 2-byte
 * type, a 2-byte header length and a 4-byte data length, all big-endian. These are followed by the
 * header text and then by each MessageData in list order.
 */
package com.qihoo.miop.message;

import com.qihoo.messenger.util.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Message {

	private short type;
	private Map<String, String> headers;
	private List<MessageData> dataList;
	
	public Message(short type){
		this.type = type;
		this.headers = new HashMap<String, String>();
		this.dataList = new ArrayList<MessageData>();
	}
	
	public Message(){
		// Default type used when the caller gives none.
		this.type = 3;
		this.headers = new HashMap<String, String>();
		this.dataList = new ArrayList<MessageData>();
	}
	
	public void putHeader(String key, String value){
		headers.put(key, value);
	}
	
	protected void addData(MessageData data){
		dataList.add(data);
	}
	
	public List<MessageData> getDataList() {
		return dataList;
	}
	
	public byte[] toBytes(){
		byte[] headerBytes = encodeHeaders();
		byte[] dataBytes = encodeData();
		byte[] bytes = new byte[8 + headerBytes.length + dataBytes.length];
		
		byte[] typeBytes = FormatUtil.shortToBytes(this.type);
		for(int i=0;i<2;i++){
			bytes[i]=typeBytes[i];
		}
		// The header length is narrowed to a short, so header text longer than 32767 bytes wraps
		// to a wrong or negative length.
		byte[] headerLenBytes = FormatUtil.shortToBytes((short)headerBytes.length);
		for(int i=0;i<2;i++){
			bytes[2+i]=headerLenBytes[i];
		}
		byte[] dataLenBytes = FormatUtil.intToBytes(dataBytes.length);
		for(int i=0;i<4;i++){
			bytes[4+i]=dataLenBytes[i];
		}
		for(int i=0;i<headerBytes.length;i++){
			bytes[8+i]=headerBytes[i];
		}
		for(int i=0;i<dataBytes.length;i++){
			bytes[8+headerBytes.length+i]=dataBytes[i];
		}
		return bytes;
	}
	
	private byte[] encodeHeaders(){
		byte[] bytes;
		String content = "";
		Iterator<String> iterator = headers.keySet().iterator();
		while(iterator.hasNext()){
			String key =iterator.next();
			// Lines are joined with newlines and no trailing newline; for example, headers a=1 and
			// b=2 give "a:1\nb:2", in HashMap iteration order.
			if(content!="")
				content += "\n";
			content += key+":"+headers.get(key);
		}
		if(content=="")
			bytes = new byte[0];
		else
			bytes = content.getBytes();
		return bytes;
	}
	
	private byte[] encodeData() {
		int dataBytesLength = 0;
		for(int i=0;i<dataList.size();i++){
			// The first pass adds up the encoded sizes; for example, two entries with 3 and 5
			// payload bytes need 15 + 17 = 32 bytes.
			dataBytesLength += dataList.get(i).toBytes().length;
		}
		byte[] bytes = new byte[dataBytesLength];
		int insertIndex = 0;
		for(int i=0;i<dataList.size();i++){
			for(int j=0;j<dataList.get(i).toBytes().length;j++){
				bytes[insertIndex] = dataList.get(i).toBytes()[j];
				insertIndex++;
			}
		}
		return bytes;
	}

}
