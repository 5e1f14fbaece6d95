/*
 * The SerializedName keys are what Gson reads from the server, while DbUtils uses the field names.
 * ChatViewActivity shows a fixed label instead of the text when hasImage is set, and aligns each
 * row by owner.
 */
package ly.secret.android.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message, as open-chat returns it and as the chat database keeps it. The field names
 * are the column names; id is the local key, so the highest id is the latest message.
 */
public class ChatContentObjDB {
	private int id;
	@SerializedName("ChatId")
	private String chat_id;
	@SerializedName("Content")
	private String text;
	@SerializedName("HasImage")
	private boolean hasImage;
	/** Whether the signed-in user sent it. */
	@SerializedName("IsOwner")
	private boolean owner;

	public String getText() {
		return text;
	}

	public boolean isHasImage() {
		return hasImage;
	}

	public boolean isOwner() {
		return owner;
	}
}
