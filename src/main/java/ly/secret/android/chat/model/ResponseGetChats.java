/*
 * Gson fills Chats straight into database rows, which ChatInfoListActivity saves after removing
 * the rows the server no longer lists.
 */
package ly.secret.android.chat.model;

import java.util.List;

import ly.secret.android.api.SecretService;

/**
 * Response of the get-chats call (HttpNetUtil.URL_GET_CHATS): the signed-in user's chats, one
 * chat-list row each.
 */
public class ResponseGetChats extends SecretService.SlyResponse {
	public List<ChatInfoListObjDB> Chats;
}
