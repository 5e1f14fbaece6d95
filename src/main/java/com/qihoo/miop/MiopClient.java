/*
 * Speaks a framed push protocol over one TCP socket. connect() opens the socket, wraps its two
 * streams and sends the opening frame. The caller then alternates readMessage() and acknowledge(),
 * sending one acknowledgement for each frame read. Both of those use the streams connect()
 * creates, so connect() must run first. close() can be called from another thread to end a blocked
 * read.
 */
package com.qihoo.miop;

import com.qihoo.miop.message.Message;
import com.qihoo.miop.message.MessageInputStream;
import com.qihoo.miop.message.MessageOutputStream;

import java.io.IOException;
import java.net.Socket;

public class MiopClient {

	// type of the opening frame, sent once by connect()
	private static final short TYPE_CONNECT = 1;
	// type stamped on the frames read from the server (their own type field is the reserved 0)
	private static final short TYPE_PUSH = 2;

	private String host;
	private int port;
	/**
	 * Only connect() reads this, so setLimit must come before it; zero, the default, means no
	 * limit.
	 */
	private short limit;
	private Socket socket;
	private MessageInputStream in;
	private MessageOutputStream out;

	public MiopClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * The most data records the server may put in one frame before it waits for the acknowledgement.
	 */
	public void setLimit(short limit) {
		this.limit = limit;
	}

	/**
	 * Opens the socket and sends one opening frame of type 1. The limit travels in it as the header
	 * "limit:<n>" (limit 5: 00 01 00 07 00 00 00 00 "limit:5"); with no limit set the frame is the bare
	 * 8 bytes 00 01 00 00 00 00 00 00 and the server puts any number of records in a frame.
	 */
	public void connect() throws IOException {
		socket = new Socket(host, port);
		in = new MessageInputStream(socket.getInputStream(), TYPE_PUSH);
		out = new MessageOutputStream(socket.getOutputStream());
		Message hello = new Message(TYPE_CONNECT);
		// A negative limit, like zero, leaves the header out.
		if (limit > 0)
			hello.putHeader("limit", String.valueOf(limit));
		out.write(hello);
	}

	/**
	 * Blocks until the server's next frame has been read.
	 */
	public Message readMessage() throws IOException {
		return in.read();
	}

	/**
	 * Acknowledges one frame: the empty type-3 message, 8 bytes 00 03 00 00 00 00 00 00.
	 */
	public void acknowledge() throws IOException {
		out.write(new Message());
	}

	/**
	 * Closes the socket; a read blocked in readMessage() then fails.
	 */
	public void close() {
		// Before connect() there is no socket to close.
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			// the socket is released either way
		}
	}
}
