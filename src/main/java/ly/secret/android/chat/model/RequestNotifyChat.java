/*
 * Sends only the user id; ResponseNotifyChat carries the counts back.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/notify-chat: the unread chat counts of a user. The field names are the JSON keys.
 */
public class RequestNotifyChat {
	private String UserId;

	public void setUserId(String userId) {
		UserId = userId;
	}
}
