/*
 * Nested two levels: one ResponseNotifyObj per secret, each holding one ResponseNotifyCount per
 * chat; ChatViewActivity takes the first chat of a matching secret.
 */
package ly.secret.android.chat.model;

import java.util.List;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/notify-chat: per secret, the unread message count of each of its chats. This is
 * the list MainActivity keeps as chatNotifications.
 */
public class ResponseNotifyChat extends SecretService.SlyResponse {
	public List<ResponseNotifyObj> Notifications;
}
