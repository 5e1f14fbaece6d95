/*
 * Pairs the signed-in user's id with the chat id, the same two values ChatViewActivity passes to
 * get_chat.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/open-chat: the messages of one chat. The field names are the JSON keys.
 */
public class RequestGetChatMsg {
	private String UserId;
	private String ChatId;

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setChatId(String chatId) {
		ChatId = chatId;
	}
}
