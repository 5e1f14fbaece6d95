/*
 * HasImage defaults to false and ImageCdnUrl to null, so a text-only message needs only the user
 * id, the chat id and Content. Renaming a field renames its JSON key.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/chat: one message, text and/or an image already on the CDN. The field names are the
 * JSON keys.
 */
public class RequestSendChatMsg {
	private String UserId;
	private String ChatId;
	private String Content;
	private boolean HasImage;
	private String ImageCdnUrl;

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setChatId(String chatId) {
		ChatId = chatId;
	}

	public void setContent(String content) {
		Content = content;
	}

	public void setHasImage(boolean hasImage) {
		HasImage = hasImage;
	}

	public void setImageCdnUrl(String imageCdnUrl) {
		ImageCdnUrl = imageCdnUrl;
	}
}
