/*
 * Connects to a push server through MiopClient and runs a background thread that reads messages,
 * passes non-empty batches to a callback and acknowledges each one. A session counter ties each
 * reading thread to one connection. disconnect increments the counter, closes the client and sets
 * the reference to null, which stops the running loop, so connecting again on the same instance
 * fails. Call connect before startListening.
 */
package com.qihoo.miop;

import com.qihoo.miop.message.MessageData;

import java.util.List;

import ly.secret.android.utils.Log;

public class QHPushClient implements QHPushCallback{

	String host;
	Boolean connected;
	private Thread thread;
	Integer session;
	private Integer port;

	MiopClient client;

	public QHPushClient(String host, int port) {
		this.host = host;
		this.connected = false;
		this.session = 0;
		this.port = port;

		this.client = new MiopClient(this.host, this.port);
	}

	public QHPushClient(String host, int port, int limit) {
		this(host, port);
		this.client.setLimit((short) limit);
	}

	public void connect() throws Exception {
		// connected is set before the attempt and cleared only on failure, so it reads true while
		// connect is still running.
		connected = true;
		try {
			client.connect();
		} catch (Exception ex) {
			connected = false;
			Log.d("QHPushClient", "connected failed!");
			throw ex;
		}
		Log.d("QHPushClient", "connect successfully!");
	}

	public void startListening(final QHPushCallback callback){
		// the loop ends once disconnect() bumps the session, also before the thread has begun
		final int currentSession = session;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (currentSession == session) {
						List<MessageData> list = client.readMessage().getDataList();
						if (list.isEmpty()) {
							// Every read is acknowledged, including empty ones, and an acknowledge
							// that throws ends the loop in the same way as a failed read.
							client.acknowledge();
						} else {
							callback.onMessages(host, list);
							client.acknowledge();
						}
					}
				} catch (Exception ex) {
					connected = false;
					// a read ended by disconnect() closing the socket is no lost connection
					if (currentSession == session)
						callback.onConnectionLost(ex);
				}
			}
		});
		try{
			thread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		session++;
		if (client != null)
			client.close();
		client = null;
	}

	public Boolean isConnected() {
		return connected;
	}

	@Override
	public void onConnectionLost(Throwable cause) {
		System.out.println(cause);
		System.out.println("callback connectionLost");
	}

	@Override
	public void onMessages(String vhost, List<MessageData> messages) {
		for (MessageData message : messages) {
			System.out.println("one message arrived :" + message.getText());
		}
	}
}
