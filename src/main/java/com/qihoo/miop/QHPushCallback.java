/*
 * Receives batches of push messages for a host and is told when the connection is lost.
 */
package com.qihoo.miop;

import com.qihoo.miop.message.MessageData;

import java.util.List;

public interface QHPushCallback {
	void onConnectionLost(Throwable cause);

	void onMessages(String vhost, List<MessageData> messages);
}
