/*
 * Filled through setChatId only; the capitalised field name is what goes on the wire.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/block-chat. The field name is the JSON key.
 */
public class RequestBlockChat {
	private String ChatId;

	public void setChatId(String chatId) {
		ChatId = chatId;
	}
}
