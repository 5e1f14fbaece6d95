/*
 * Each of the three strings stays null until its setter runs, and Gson serialises them under the
 * same capitalised names, so renaming a field changes the request.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/mark-chat: marks a chat read up to the continuation token. The field names are the
 * JSON keys.
 */
public class RequestMarkChat {
	private String UserId;
	private String ChatId;
	private String ContinuationToken;

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setChatId(String chatId) {
		ChatId = chatId;
	}

	public void setContinuationToken(String continuationToken) {
		ContinuationToken = continuationToken;
	}
}
