/*
 * Drives QHPushClient against a local server, either the PushServer stub or a bare ServerSocket
 * that writes raw bytes. A shared callback turns each onMessages call into a list of texts and
 * each onConnectionLost into a queued cause. The listener thread fills the two queues, and the
 * tests poll them with timeouts. Each test connects, starts listening, and then acts from the
 * server side.
 */
package com.qihoo.miop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.qihoo.miop.message.MessageData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.push.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: QHPushClient logs through the app's Log (android.util.Log)
@RunWith(RobolectricTestRunner.class)
public class QHPushClientTest {

	private final BlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
	private final BlockingQueue<Throwable> lost = new LinkedBlockingQueue<>();

	private final QHPushCallback callback = new QHPushCallback() {
		@Override
		public void onConnectionLost(Throwable cause) {
			lost.add(cause);
		}

		@Override
		public void onMessages(String vhost, List<MessageData> messages) {
			List<String> texts = new ArrayList<>();
			for (MessageData message : messages)
				texts.add(message.getText());
			batches.add(texts);
		}
	};

	@Test
	public void receivesMessagesInFramesOfTheLimitAndAcknowledgesEveryFrame() throws Exception {
		PushServer server = PushServer.start(0);
		// With 2 as the third argument, three messages arrive as batches of two and one.
		QHPushClient client = new QHPushClient("localhost", server.getPort(), 2);
		client.connect();
		client.startListening(callback);
		server.send("one", "two", "three");
		// An empty send still makes a frame. The three acknowledged frames are [one, two], [three]
		// and this empty one, and the empty frame causes no onMessages call, as the final null
		// poll shows.
		server.send();
		assertEquals(Arrays.asList("one", "two"), batches.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("three"), batches.poll(5, TimeUnit.SECONDS));
		// Acknowledgements arrive asynchronously, so the test polls for up to 50 × 100 ms = 5 s
		// before asserting.
		for (int i = 0; i < 50 && server.acknowledged() < 3; i++)
			Thread.sleep(100);
		assertEquals(3, server.acknowledged());
		assertNull(batches.poll());
		server.close();
	}

	@Test
	public void serverClosingLosesTheConnection() throws Exception {
		PushServer server = PushServer.start(0);
		QHPushClient client = new QHPushClient("localhost", server.getPort());
		client.connect();
		client.startListening(callback);
		// The server closing its end reaches the client as a lost connection, after which
		// isConnected is false.
		server.close();
		assertNotNull(lost.poll(5, TimeUnit.SECONDS));
		assertFalse(client.isConnected());
	}

	@Test
	public void frameWithNonZeroTypeLosesTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			QHPushClient client = new QHPushClient("localhost", server.getLocalPort());
			client.connect();
			client.startListening(callback);
			Socket socket = server.accept();
			OutputStream out = socket.getOutputStream();
			// The client rejects these eight bytes as a frame. It reports the loss with the
			// message below and drops the connection.
			out.write(new byte[] {0, 1, 0, 0, 0, 0, 0, 0});
			out.flush();
			assertEquals("Unexpected messages received from server.", lost.poll(5, TimeUnit.SECONDS).getMessage());
			assertFalse(client.isConnected());
			socket.close();
		}
	}

	@Test
	public void disconnectClosesTheSocketAndIsNotReportedAsLost() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			QHPushClient client = new QHPushClient("localhost", server.getLocalPort());
			client.connect();
			client.startListening(callback);
			Socket socket = server.accept();
			// The timeout makes the reads below fail rather than hang if the client never closes.
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			in.readNBytes(8); // the opening frame
			client.disconnect();
			// -1 is end of stream, which shows disconnect closed the socket once its opening frame
			// had been consumed.
			assertEquals(-1, in.read());
			// A disconnect the client asked for is not reported to onConnectionLost; one second is
			// allowed for any stray report.
			assertNull(lost.poll(1, TimeUnit.SECONDS));
			socket.close();
		}
	}
}
