package ly.secret.android.chat.model;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/join-chat. Only ErrorCode and ErrorMessage are read.
 */
public class ResponseJoinChat extends SecretService.SlyResponse {
}
