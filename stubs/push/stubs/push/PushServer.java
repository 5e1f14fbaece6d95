/*
 * Stand-in for the Miop push server that QHPushClient (com.qihoo.miop) connects to.
 * Speaks the frame format the client reads and writes (big-endian):
 * int16 type (0 from the server) | int16 header length | int32 data length | headers | records
 * { int64 key ; int32 length ; payload }.
 * A client opens with a type-1 frame, optionally with the header "limit:n" (at most n records per frame).
 * The server then sends each batch it is given, split into frames of at most n records (an empty batch
 * is one empty frame), and waits for the client's type-3 acknowledgement after every frame.
 * One client at a time; batches wait in a queue until a client is connected, and what a client has not
 * acknowledged when its connection ends goes to the next one.
 */
package stubs.push;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class PushServer {

	private final ServerSocket serverSocket;
	private final LinkedBlockingDeque<List<String>> batches = new LinkedBlockingDeque<>();
	private final Thread thread;
	private volatile Socket client;
	private volatile int acknowledged;
	private long nextKey = 1;

	private PushServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		thread = new Thread(this::serve, "push-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the server on the port (0: a free one). */
	public static PushServer start(int port) throws IOException {
		return new PushServer(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Queues one batch of message texts for the connected client; no texts sends an empty frame. */
	public void send(String... texts) {
		batches.add(Arrays.asList(texts));
	}

	/** Number of acknowledgements received so far. */
	public int acknowledged() {
		return acknowledged;
	}

	/** Stops listening and closes the client's connection. */
	public void close() throws IOException {
		serverSocket.close();
		thread.interrupt();
		Socket s = client;
		if (s != null)
			s.close();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket s = serverSocket.accept()) {
				client = s;
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				int limit = Integer.MAX_VALUE;
				for (String header : readFrame(in, (short) 1).split("\n"))
					if (header.startsWith("limit:"))
						limit = Integer.parseInt(header.substring(6));
				while (true) {
					List<String> batch = batches.take();
					int from = 0;
					try {
						do {
							List<String> frame = batch.subList(from, from + Math.min(batch.size() - from, limit));
							writeFrame(out, frame);
							readFrame(in, (short) 3);
							acknowledged++;
							from += frame.size();
						} while (from < batch.size());
					} catch (IOException e) {
						batches.addFirst(batch.subList(from, batch.size())); // not acknowledged: kept for the next client
						throw e;
					}
				}
			} catch (IOException | InterruptedException e) {
				// connection over; wait for the next client unless closed
			}
		}
	}

	private void writeFrame(DataOutputStream out, List<String> texts) throws IOException {
		List<byte[]> payloads = new ArrayList<>();
		int dataLength = 0;
		for (String text : texts) {
			byte[] payload = text.getBytes(StandardCharsets.UTF_8);
			payloads.add(payload);
			dataLength += 12 + payload.length;
		}
		out.writeShort(0);
		out.writeShort(0);
		out.writeInt(dataLength);
		for (byte[] payload : payloads) {
			out.writeLong(nextKey++);
			out.writeInt(payload.length);
			out.write(payload);
		}
		out.flush();
	}

	/** Reads one client frame of the expected type and returns its headers. */
	private static String readFrame(DataInputStream in, short expectedType) throws IOException {
		short type = in.readShort();
		byte[] rest = new byte[in.readShort() + in.readInt()];
		in.readFully(rest);
		if (type != expectedType)
			throw new IOException("expected a frame of type " + expectedType + ", got " + type);
		return new String(rest, StandardCharsets.UTF_8);
	}

	/**
	 * Runs the server: args are the port (default 9601) and the messages to send, one frame for all;
	 * afterwards each line typed on standard input is sent as one more message (an empty line: an empty frame).
	 * It runs until stopped (Ctrl-C).
	 */
	public static void main(String[] args) throws IOException {
		PushServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9601);
		System.out.println("push stand-in listening on port " + server.getPort());
		if (args.length > 1)
			server.send(Arrays.copyOfRange(args, 1, args.length));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (line.isEmpty())
				server.send();
			else
				server.send(line);
		}
		try {
			server.thread.join(); // no more input: keep serving until stopped
		} catch (InterruptedException e) {
			server.close();
		}
	}
}
