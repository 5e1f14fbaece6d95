/*
 * Carries only the chat id, set through setChatId and serialised under its capitalised field name.
 */
package ly.secret.android.chat.model;

/**
 * Body of the delete-chat call (HttpNetUtil.URL_DELETE_CHAT). The field name is the JSON key.
 */
public class RequestDeleteChatInfoItem {
	private String ChatId;

	public void setChatId(String chatId) {
		ChatId = chatId;
	}
}
