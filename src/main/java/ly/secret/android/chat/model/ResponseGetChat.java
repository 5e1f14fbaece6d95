/*
 * Messages may be null; ChatViewActivity then returns early, and it tells new messages apart by
 * their position in this list.
 */
package ly.secret.android.chat.model;

import java.util.List;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/open-chat: the chat's messages, oldest first.
 */
public class ResponseGetChat extends SecretService.SlyResponse {
	public List<ChatContentObjDB> Messages;
}
