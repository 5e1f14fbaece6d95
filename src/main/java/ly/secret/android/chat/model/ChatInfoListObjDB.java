/*
 * Gson parses the get-chats reply straight into these objects with no SerializedName keys, and
 * ChatInfoListActivity saves them as they are, so each field name is both the JSON key and the
 * column name; renaming one changes both.
 */
package ly.secret.android.chat.model;

/**
 * One row of the chat list, as the chat database keeps it. The field names are the column names;
 * id is the generated key. status 1 is a chat request (owner: the current user asked), 2 an
 * accepted chat. updateTime is in seconds. An empty photoCdnUrl means the row shows the avatar
 * and an empty titleColor means no status colour.
 */
public class ChatInfoListObjDB {
	private int id;
	private String chatId;
	private String secretID;
	private int status;
	private boolean owner;
	/**
	 * A boxed Long, so a row without a time reads as null rather than 0.
	 */
	private Long updateTime;
	private String title;
	/**
	 * The empty-string default stays when the reply lacks the key, since Gson builds the object
	 * through its no-argument constructor, so a missing key still means no colour.
	 */
	private String titleColor = "";
	private String lastMessage;
	private String photoCdnUrl = "";
	private boolean secretAuthor;
	/**
	 * The three colour parts are boxed, so each may be null when the server leaves it out.
	 */
	private Integer avatarColorR;
	private Integer avatarColorG;
	private Integer avatarColorB;
	private String avatarSymbolUrl;
	private boolean hasImage;
	private String secretImageUrl;
	private String secretMessage;
	private boolean poll;

	public String getChatId() {
		return chatId;
	}

	public String getSecretID() {
		return secretID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOwner() {
		return owner;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getPhotoCdnUrl() {
		return photoCdnUrl;
	}

	public boolean isSecretAuthor() {
		return secretAuthor;
	}

	public Integer getAvatarColorR() {
		return avatarColorR;
	}

	public Integer getAvatarColorG() {
		return avatarColorG;
	}

	public Integer getAvatarColorB() {
		return avatarColorB;
	}

	public String getAvatarSymbolUrl() {
		return avatarSymbolUrl;
	}

	public boolean isHasImage() {
		return hasImage;
	}

	public String getSecretImageUrl() {
		return secretImageUrl;
	}

	public String getSecretMessage() {
		return secretMessage;
	}

	public boolean isPoll() {
		return poll;
	}
}
