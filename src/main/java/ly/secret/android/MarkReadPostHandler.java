/*
 * Runs handleMessage on the looper of the thread that created it; messages other than what 1 are
 * ignored.
 */
package ly.secret.android;

import android.os.Handler;
import android.os.Message;

/**
 * Flushes the read posts that AppController queued: message 1 sends them in one request.
 */
class MarkReadPostHandler extends Handler {
	private final AppController controller;

	MarkReadPostHandler(AppController controller) {
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			controller.syncReadPosts();
		}
	}
}
