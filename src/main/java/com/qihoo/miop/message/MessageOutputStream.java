/*
 * Writes each Message to the wrapped stream as its encoded frame bytes, without flushing.
 */
package com.qihoo.miop.message;

import java.io.IOException;
import java.io.OutputStream;

public class MessageOutputStream {

	private OutputStream out;
	
	public MessageOutputStream(OutputStream out){
		this.out = out;
	}
	
	public void write(Message message) throws IOException {
		out.write(message.toBytes());
	}
	
}
