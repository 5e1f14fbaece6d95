/*
 * Links a chat id to a secret id so ChatViewActivity can find the chat of a secret opened from the
 * lightbox; it saves a new row when it finds the chat some other way.
 */
package ly.secret.android.chat.model;

/**
 * DB row for the partner of one chat, found by chat id or by the secret the chat is about. The
 * field names are the column names; id is the generated key.
 */
public class ChatFriendObjDB {
	private int id;
	private String chat_id;
	private String secret_id;

	public ChatFriendObjDB() {
	}

	public ChatFriendObjDB(String chat_id, String secret_id) {
		this.chat_id = chat_id;
		this.secret_id = secret_id;
	}

	public String getChat_id() {
		return chat_id;
	}
}
