package ly.secret.android.chat.model;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/chat. Only ErrorCode and ErrorMessage are read.
 */
public class ResponseSendChat extends SecretService.SlyResponse {
}
