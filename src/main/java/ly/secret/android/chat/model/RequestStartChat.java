/*
 * CommentId stays null unless set, so a body carrying only UserId and SecretId names the secret
 * itself rather than one of its comments.
 */
package ly.secret.android.chat.model;

/**
 * Body of /_/start-chat: asks the author of a secret or comment for a chat. The field names are
 * the JSON keys.
 */
public class RequestStartChat {
	private String UserId;
	private String SecretId;
	private String CommentId;

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setSecretId(String secretId) {
		SecretId = secretId;
	}

	public void setCommentId(String commentId) {
		CommentId = commentId;
	}
}
